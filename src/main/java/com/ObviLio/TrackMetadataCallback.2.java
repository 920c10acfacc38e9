/*
 * Task callback for one AudioItem: metadata is passed straight to the activity's
 * showTrackMetadata, while a status message is kept as trackInfoError only for codes -3 and -1,
 * and other codes are ignored.
 */
package com.ObviLio;

final class TrackMetadataCallback implements AudioTask.AudioTaskCallback {
    final Audioplayer_1600688773_a881c15967 activity;
    final AudioItem item;

    TrackMetadataCallback(Audioplayer_1600688773_a881c15967 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audioplayer_1600688773_a881c15967.showTrackMetadata(activity, item, metadata);
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == -3 || code == -1)
            activity.trackInfoError = message;
    }
}
