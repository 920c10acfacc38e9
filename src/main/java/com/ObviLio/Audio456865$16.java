package com.ObviLio;

/**
 * Progress listener bound to one AudioItem. Metadata is forwarded to the outer class together with
 * that item.
 */
final class Audio456865$16 implements MetadataReader.ProgressListener {
    final Audio456865 outer;
    final AudioItem item;

    Audio456865$16(final Audio456865 audio456865, final AudioItem audioItem) {
        super();
        outer = audio456865;
        item = audioItem;
    }

    @Override
    public final void onMetadata(final StreamMetadata metadata) {
        Audio456865.access$3300(outer, item, metadata);
    }

    @Override
    public final void onProgress(final String html, final int progress) {
        // Only progress codes -3 and -1 keep the page. Other codes leave lastBadHtml unchanged.
        if (progress == -3 || progress == -1) {
            outer.lastBadHtml = html;
        }
    }
}
