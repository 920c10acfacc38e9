/*
 * Fills the owner's track-info state from the item alone, taking only its title and description,
 * after closing dialog 3 and dropping the pending task and item, then resets the scroll and opens
 * dialog 2.
 */
package com.ObviLio;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio469972 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio469972 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    /**
     * Same fields as Audio469972TrackInfoLoadedCallback with no info.
     */
    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
