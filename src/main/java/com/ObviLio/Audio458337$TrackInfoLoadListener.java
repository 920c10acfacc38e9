/*
 * Handles a finished track-info lookup for one AudioItem: it closes dialog 3, fills the owner's
 * track-info fields and shows dialog 2, taking artist, album and year from the result.
 */
package com.ObviLio;

final class Audio458337$TrackInfoLoadListener implements TrackInfoCallback {
	final Audio458337 owner;
	final AudioItem item;
	
	Audio458337$TrackInfoLoadListener(Audio458337 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		// A null result falls back to empty strings for artist, album and year, so none of these
		// fields is left null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = ""; 
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
