package com.ObviLio;

final class AssetInfoCallback implements TrackInfoCallback {
    final Audio469468 this$0;
    final AudioItem val$track;
    
    AssetInfoCallback(final Audio469468 activity, final AudioItem val$track) {
        this.this$0 = activity;
        this.val$track = val$track;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared in both branches; no value for it comes from trackInfo.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), which is the last step.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
