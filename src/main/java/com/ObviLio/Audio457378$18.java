/*
 * Sets Audio457378's track-info fields from the item's own title and description alone, with
 * artist, album, year and shoutcast blank, then shows dialog 2.
 */
package com.ObviLio;

final class EmptyTrackInfoRunnable implements Runnable {

	private final Audio457378 audio;
	private final AudioItem item;

	EmptyTrackInfoRunnable(Audio457378 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Clears the pending task and item before showing anything, so the finished request is no
		// longer tracked; the scroll position resets to the top.
		this.audio.removeDialog(3);
		this.audio.metadataTask = null;
		this.audio.pendingTrackItem = null;

		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
