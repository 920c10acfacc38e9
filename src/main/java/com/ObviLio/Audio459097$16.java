/*
 * Handles the result of a metadata fetch for one audio item, passing fetched metadata to the outer
 * screen's track info display.
 */
package com.ObviLio;

final class Audio459097$16 implements MetadataFetchTask.AudioTaskCallback {
    final Audio459097 outer;
    final AudioItem item;

    Audio459097$16(Audio459097 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; any other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
