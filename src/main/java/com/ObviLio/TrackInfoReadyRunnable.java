/*
 * Runnable that shows dialog 2 with only the AudioItem's title and location, blanking artist,
 * album, details and note. Unlike TrackInfoLoadedListener, it takes no TrackInfo and releases the
 * request before filling the fields.
 */
package com.ObviLio;

final class TrackInfoReadyRunnable implements Runnable {
    final Audioplayer_1600688773_a881c15967 activity;
    final AudioItem item;

    TrackInfoReadyRunnable(Audioplayer_1600688773_a881c15967 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1600688773_a881c15967.clearPendingTrackInfo(activity);
        Audioplayer_1600688773_a881c15967.releaseTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoDetails = "";
        activity.infoNote = "";
        activity.infoLocation = item.location;
        Audioplayer_1600688773_a881c15967.refreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
