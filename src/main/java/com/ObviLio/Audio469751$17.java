/*
 * Handles arriving track info by removing dialog 3, clearing the pending task and item, filling
 * the trackInfo fields from the item and result, and opening dialog 2 scrolled to the top.
 */
package com.ObviLio;

final class Audio469751$17 implements TrackInfoCallback {

	final Audio469751 audio;
	final AudioItem item;

	Audio469751$17(Audio469751 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null result still opens dialog 2, with artist, album and year set to empty strings.
		if (info != null) {
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		return;
	}

}
