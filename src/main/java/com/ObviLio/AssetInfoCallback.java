/*
 * Takes the result of a track-info lookup for one track and loads it into the activity. It clears
 * the pending lookup fields and sets the title and description from the track. Artist, album and
 * year come from the result, or are empty when it is null. It then removes dialog 3 and shows
 * dialog 2.
 */
package com.ObviLio;

final class AssetInfoCallback implements TrackInfoCallback {
    final Audio469468 activity;
    final AudioItem track;
    
    AssetInfoCallback(final Audio469468 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoItem = null;
        this.activity.trackInfoTitle = this.track.title;
        // A null result still shows dialog 2, with artist, album and year blank.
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
        this.activity.trackInfoDescription = this.track.description;
        // Each new info view starts scrolled to the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
