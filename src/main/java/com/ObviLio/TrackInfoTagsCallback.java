package com.ObviLio;

/**
 * Fills the track-info fields from the loaded info. A null trackInfo leaves artist, album and year
 * blank.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	private final Audio457378 audio;
	private final AudioItem item;

	TrackInfoLoadedCallback(Audio457378 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio457378.hideLoadingState(this.audio);
		this.audio.trackInfoTitle = item.title;

		if(null != trackInfo) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Always blank on this path, whatever trackInfo holds.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		// Fields are set first so the views show the new values.
		Audio457378.updateTrackInfoViews(this.audio);
		this.audio.showingTrackInfo = true;
		Audio457378.refreshTrackInfoLayout(this.audio);
		this.audio.showDialog(2);
	}
}
