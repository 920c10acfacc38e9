/*
 * Runnable that opens dialog 2 for an item without looked-up details: it closes dialog 3, clears
 * the pending task and item, and sets artist, album, year and shoutcast fields to empty.
 */
package com.ObviLio;

final class Audio456865$18 implements Runnable {
    final Audio456865 outer;
    final AudioItem item;

    Audio456865$18(final Audio456865 audio456865, final AudioItem audioItem) {
        super();
        outer = audio456865;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        // Only the item's own title and description are shown.
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
