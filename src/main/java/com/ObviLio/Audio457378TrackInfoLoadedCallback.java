/*
 * Fills Audio457378's track-info fields from a TrackInfo result and the item's title and
 * description, then shows dialog 2 with scrolling reset to the top.
 */
package com.ObviLio;

final class Audio457378TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audio457378 audio;
	private final AudioItem item;

	Audio457378TrackInfoLoadedCallback(Audio457378 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.metadataTask = null;
		this.audio.pendingTrackItem = null;
		this.audio.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year blank; the shoutcast
		// field is blank on every path.
		if(null != trackInfo) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
