package com.ObviLio;

final class Audio469967$17 implements com.ObviLio.TrackInfoCallback {
    final Audio469967 this$0;
    final AudioItem val$item;

    Audio469967$17(final Audio469967 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public void onTrackInfo(com.ObviLio.TrackInfo result) {
		// Dialog 3 is removed and the pending fetch cleared before the new values are filled in.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		
        this.this$0.trackInfoTitle = val$item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (result != null) { 
			this.this$0.trackInfoArtist = result.artist;
			this.this$0.trackInfoAlbum = result.album;
			this.this$0.trackInfoYear = result.year; 
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description; 
        this.this$0.trackInfoScrollY = 0;

	    this.this$0.showingTrackInfo = true;
		
		// All fields are set and the scroll reset before dialog 2 is shown.
		this.this$0.showDialog(2);
	}
}
