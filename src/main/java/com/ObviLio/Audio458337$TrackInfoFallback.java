package com.ObviLio;

final class Audio458337$TrackInfoFallback implements Runnable {
	final Audio458337 owner;
	final AudioItem item;

	Audio458337$TrackInfoFallback(Audio458337 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Display track info, but without any track metadata data elements
		Audio458337.clearTrackInfoDialog(owner);
		// Here the dialog is prepared before the fields are filled and views refreshed, unlike the
		// load listener.
		Audio458337.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio458337.refreshTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
