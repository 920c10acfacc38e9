/*
 * Shows the same track-info dialog as a null result in Audio459159$17. It dismisses dialog 3,
 * clears the pending task and item, and leaves artist, album, year and the Shoutcast field empty.
 * Title and description come from the item.
 */
package com.ObviLio;

final class Audio459159$18 implements Runnable {

	@Override
	public final void run() {
		audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio459159$18(Audio459159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio459159 audio;
	final AudioItem item;
}
