package com.ObviLio;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
 * are cleared.
 */
final class Audio469751$18 implements Runnable {

	final Audio469751 audio;
	final AudioItem item;

	Audio469751$18(Audio469751 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		// Dialog 3 is removed first, so it is gone before dialog 2 opens.
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackInfoItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

}
