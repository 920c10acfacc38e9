package com.ObviLio;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast
 * are cleared.
 */
final class Audio469751$18 implements Runnable {

	final Audio469751 this$0;
	final AudioItem val$item;

	Audio469751$18(Audio469751 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public void run() {
		// Dialog 3 is removed first, so it is gone before dialog 2 opens.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}

}
