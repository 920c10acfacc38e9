/*
 * Passes fetched stream metadata for one track to the activity's showTrackInfo. On error it keeps
 * the returned HTML in the activity only for codes -3 and -1, and ignores every other code.
 */
package com.ObviLio;

final class StreamInfoCallback implements MetadataFetchTask.AudioTaskCallback {
    final Audio469468 activity;
    final AudioItem track;
    
    StreamInfoCallback(final Audio469468 activity, final AudioItem track) {
        this.activity = activity;
        this.track = track;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        this.activity.showTrackInfo(this.track, streamMetadata);
    }
    
    @Override
    public final void onError(final String html, final int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
