/*
 * Callback for one AudioItem's metadata fetch: metadata goes to the activity's showTrackInfo,
 * while an error may record its HTML on the activity.
 */
package com.ObviLio;

final class Audio469753$16 implements MetadataFetchTask.AudioTaskCallback
{
    final Audio469753 activity;
    final AudioItem item;
    
    Audio469753$16(final Audio469753 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        this.activity.showTrackInfo(this.item, streamMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
