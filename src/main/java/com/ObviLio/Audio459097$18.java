/*
 * Shows the track info dialog for one item using only its title and description, with the artist,
 * album, year and stream fields left blank.
 */
package com.ObviLio;

final class Audio459097$18 implements Runnable {
    final Audio459097 outer;
    final AudioItem item;

    Audio459097$18(Audio459097 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and the pending fetch cleared before the fields are filled.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position restarts at zero for each track shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
