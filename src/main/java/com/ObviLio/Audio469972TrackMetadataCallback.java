/*
 * On success, hands the item and metadata to owner.showTrackInfo; on error, keeps the returned
 * HTML in owner.lastBadHtml only for result codes -3 and -1, ignoring other codes.
 */
package com.ObviLio;

final class Audio469972TrackMetadataCallback implements
        MetadataFetchTask.AudioTaskCallback {

    final Audio469972 owner;
    final AudioItem item;

    Audio469972TrackMetadataCallback(
            Audio469972 owner,
            AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {

        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int resultCode) {

        if ((resultCode == -3) ||
            (resultCode == -1)) {

            owner.lastBadHtml = html;
        }
    }
}
