package com.ObviLio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio469972 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio469972 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null info gives empty artist, album and
     * year. Title and description always come from the item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {

        owner.removeDialog(3);
        owner.clearTrackInfo();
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
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.notifyTrackInfoChanged();
        owner.showDialog(2);
    }
}
