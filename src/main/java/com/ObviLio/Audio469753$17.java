/*
 * Handles a track-info result for one AudioItem by removing dialog 3, clearing the activity's
 * trackInfoTask and pendingItem, filling the trackInfo fields, and then showing dialog 2.
 */
package com.ObviLio;

final class Audio469753$17 implements TrackInfoCallback
{
    final Audio469753 activity;
    final AudioItem item;
    
    Audio469753$17(final Audio469753 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows dialog 2, but with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The scroll position is reset to 0 so the new info opens at its top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
