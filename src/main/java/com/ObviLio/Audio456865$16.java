/*
 * Callback for a metadata fetch on one audio item: a result opens the outer activity's track-info
 * dialog, and an error may keep the returned page.
 */
package com.ObviLio;

final class Audio456865$16 implements MetadataFetchTask.AudioTaskCallback {
    final Audio456865 outer;
    final AudioItem item;

    Audio456865$16(final Audio456865 audio456865, final AudioItem audioItem) {
        super();
        outer = audio456865;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        // Hands the fetched metadata and the captured item to the outer activity's dialog method.
        outer.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(final String html, final int progress) {
        // Only progress codes -3 and -1 keep the page. Other codes leave lastBad7Html unchanged.
        if (progress == -3 || progress == -1) {
            outer.lastBad7Html = html;
        }
    }
}
