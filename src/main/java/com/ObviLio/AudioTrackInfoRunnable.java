package com.ObviLio;

final class AudioTrackInfoRunnable implements Runnable {
	final Audio610198 owner;
	final AudioItem item;

	AudioTrackInfoRunnable(Audio610198 audio610198, AudioItem audioItem) {
		super();
		this.owner = audio610198;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same fields as AudioTrackInfoCallback with null track info. Here access$5500 runs before
		// the fields are set, not after.
		this.owner.removeDialog(3);
		Audio610198.access$5300(this.owner);
		Audio610198.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio610198.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
