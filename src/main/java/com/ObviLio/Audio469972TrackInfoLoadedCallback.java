/*
 * Callback that closes dialog 3, clears the owner's pending task and item, fills its track-info
 * fields from the item and the returned info (blanks when info is null), resets the scroll, marks
 * info as showing and opens dialog 2.
 */
package com.ObviLio;

final class Audio469972TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio469972 owner;
    final AudioItem item;

    Audio469972TrackInfoLoadedCallback(Audio469972 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {

        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
