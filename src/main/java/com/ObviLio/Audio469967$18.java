package com.ObviLio;

final class Audio469967$18 implements Runnable {
    final Audio469967 this$0;
    final AudioItem val$item;

    Audio469967$18(final Audio469967 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;

        this.this$0.trackInfoTitle = val$item.title;
        // Artist, album and year are always blank here; only title and description come from the
        // item.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description; 
        this.this$0.trackInfoScrollY = 0;

	    this.this$0.showingTrackInfo = true;
		
		this.this$0.showDialog(2);
		
	}
}
