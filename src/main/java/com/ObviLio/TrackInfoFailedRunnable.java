package com.ObviLio;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio469468 this$0;
    final AudioItem val$track;
    
    TrackInfoFailedRunnable(final Audio469468 activity, final AudioItem val$track) {
        this.this$0 = activity;
        this.val$track = val$track;
    }
    
    /**
     * Same end state as a null trackInfo in the callback version: only title and description come
     * from the track, and the other fields are blanked.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
