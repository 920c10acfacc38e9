/*
 * Callback that turns a finished track-info lookup into the activity's info fields and then opens
 * dialog 2. Title and location always come from the AudioItem; artist, album and details come from
 * the TrackInfo, or are blanked when it is null; the note is always cleared.
 */
package com.ObviLio;

final class TrackInfoLoadedListener implements TrackInfoCallback {
    final Audioplayer_1600688773_a881c15967 activity;
    final AudioItem item;

    TrackInfoLoadedListener(Audioplayer_1600688773_a881c15967 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        activity.removeDialog(3);
        Audioplayer_1600688773_a881c15967.clearPendingTrackInfo(activity);
        activity.infoTitle = item.title;
        if (info != null) {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoDetails = info.details;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoDetails = "";
        }
        activity.infoNote = "";
        activity.infoLocation = item.location;
        // The refresh runs after every field is set, and the dialog is shown last, so it opens
        // with the new values.
        Audioplayer_1600688773_a881c15967.refreshTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audioplayer_1600688773_a881c15967.releaseTrackInfoRequest(activity);
        activity.showDialog(2);
    }
}
