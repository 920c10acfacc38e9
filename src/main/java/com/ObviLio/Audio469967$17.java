package com.ObviLio;

final class Audio469967$17 implements com.ObviLio.TrackInfoCallback {
    final Audio469967 activity;
    final AudioItem item;

    Audio469967$17(final Audio469967 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(com.ObviLio.TrackInfo result) {
		// Dialog 3 is removed and the pending fetch cleared before the new values are filled in.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;
		
        this.activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (result != null) { 
			this.activity.trackInfoArtist = result.artist;
			this.activity.trackInfoAlbum = result.album;
			this.activity.trackInfoYear = result.year; 
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description; 
        this.activity.trackInfoScrollY = 0;

	    this.activity.showingTrackInfo = true;
		
		// All fields are set and the scroll reset before dialog 2 is shown.
		this.activity.showDialog(2);
	}
}
