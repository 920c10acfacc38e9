/*
 * Fills the activity's track-info fields the same way as a lookup with no result. It clears the
 * pending lookup fields, takes the title and description from the track, and blanks artist, album,
 * year and the shoutcast field. It then resets the scroll to the top, removes dialog 3 and shows
 * dialog 2.
 */
package com.ObviLio;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio469468 activity;
    final AudioItem track;
    
    TrackInfoFailedRunnable(final Audio469468 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.track.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
