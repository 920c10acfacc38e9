/*
 * Fills the track-info fields with only the item's title and description and an empty artist,
 * album and year, then closes dialog 3 and opens dialog 2. This leaves the same state as
 * Audio469974TrackInfoLoadedCallback given null info.
 */
package com.ObviLio;

/** Shows track info with only the track's title and description. */
final class TrackInfoFallbackTask implements Runnable {
	final AudioItem item;
	final Audio469974 audio;

	TrackInfoFallbackTask(Audio469974 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
} // final class TrackInfoFallbackTask
