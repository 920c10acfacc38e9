package com.ObviLio;

final class Audio459097$17 implements TrackInfoCallback {
    final Audio459097 outer;
    final AudioItem item;

    Audio459097$17(Audio459097 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 and clears the pending fetch first. A null info leaves artist, album and year
        // blank.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        // The fields must be filled before showDialog, so the dialog shows this track.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
