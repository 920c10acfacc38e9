package com.ObviLio;

final class Audio469753$18 implements Runnable {
	final Audio469753 activity;
	final AudioItem item;

	Audio469753$18(final Audio469753 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fields as the track-info callback but with no lookup result, so only the title and
		// description are filled in.
		this.activity.removeDialog(3);
		Audio469753.access$5300(this.activity);
		Audio469753.access$5500(this.activity);
		// Here access$5500 runs before the fields are assigned, which is the reverse of the
		// callback's order.
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio469753.access$5100(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
