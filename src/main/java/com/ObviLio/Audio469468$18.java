package com.ObviLio;

final class Audio469468$18 implements Runnable {
    final Audio469468 this$0;
    final AudioItem val$track;
    
    Audio469468$18(final Audio469468 activity, final AudioItem val$track) {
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
        Audio469468.access$5300(this.this$0);
        Audio469468.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Audio469468.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
