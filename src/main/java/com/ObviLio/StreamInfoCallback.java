package com.ObviLio;

final class StreamInfoCallback implements MetadataFetchTask.AudioTaskCallback {
    final Audio469468 this$0;
    final AudioItem val$track;
    
    StreamInfoCallback(final Audio469468 activity, final AudioItem val$track) {
        this.this$0 = activity;
        this.val$track = val$track;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        // Metadata is handed to the activity together with the track this listener was created
        // for.
        this.this$0.showTrackInfo(this.val$track, streamMetadata);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        // Only codes -3 and -1 keep the returned html in lastBadHtml; other error codes are
        // dropped.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
