/*
 * Handles a track-info lookup result by closing dialog 3, clearing the pending task and item,
 * filling the outer activity's track-info fields and opening dialog 2.
 */
package com.ObviLio;

final class Audio456865$17 implements TrackInfoCallback {
    final Audio456865 outer;
    final AudioItem item;

    Audio456865$17(final Audio456865 audio456865, final AudioItem audioItem) {
        super();
        outer = audio456865;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year empty and only the
        // item's title and description.
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset so the new dialog starts at the top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
