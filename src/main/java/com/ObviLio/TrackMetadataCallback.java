package com.ObviLio;

final class TrackMetadataCallback implements
        MetadataFetchTask.AudioTaskCallback {

    final Audio469972 owner;
    final AudioItem item;

    TrackMetadataCallback(
            Audio469972 owner,
            AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {

        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFetchResult(String html, int resultCode) {

        // Only result codes -3 and -1 store the returned html in owner.lastBadHtml. Other codes
        // leave it unchanged.
        if ((resultCode == -3) ||
            (resultCode == -1)) {

            owner.lastBadHtml = html;
        }
    }
}
