package com.ObviLio;

final class Audio469468$17 implements InfoCallback {
    final Audio469468 this$0;
    final AudioItem val$track;
    
    Audio469468$17(final Audio469468 activity, final AudioItem val$track) {
        this.this$0 = activity;
        this.val$track = val$track;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.this$0.removeDialog(3);
        Audio469468.access$5300(this.this$0);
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
        Audio469468.access$5100(this.this$0);
        // Set before showDialog(2), which is the last step.
        this.this$0.showingTrackInfo = true;
        Audio469468.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
