/*
 * Fills the track-info fields of an Audio469974 once a lookup finishes, closes dialog 3 and opens
 * dialog 2 to show them. Clearing trackInfoTask and pendingTrackInfoItem marks the lookup as done.
 */
package com.ObviLio;

/** Shows track info once it has been looked up. */
final class Audio469974TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio469974 audio;

	Audio469974TrackInfoLoadedCallback(Audio469974 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// A null trackInfo gives an empty artist, album and year, while the item's own title and
		// description are still shown.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The scroll offset is reset so each new track's info opens at the top.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
} // final class Audio469974TrackInfoLoadedCallback
