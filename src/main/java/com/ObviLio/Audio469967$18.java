/*
 * Shows track info for one item from its own title and description alone: it drops dialog 3,
 * clears the pending fetch, blanks the artist, album, year and shoutcast fields, resets the scroll
 * to the top and then shows dialog 2.
 */
package com.ObviLio;

final class Audio469967$18 implements Runnable {
    final Audio469967 activity;
    final AudioItem item;

    Audio469967$18(final Audio469967 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrackInfoItem = null;

        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description; 
        this.activity.trackInfoScrollY = 0;

	    this.activity.showingTrackInfo = true;
		
		this.activity.showDialog(2);
		
	}
}
