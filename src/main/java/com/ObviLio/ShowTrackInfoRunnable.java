package com.ObviLio;

final class ShowTrackInfoRunnable implements Runnable {

    final Audio469972 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio469972 owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

    /**
     * Same fields as TrackInfoLoadedCallback with no info. Here notifyTrackInfoChanged runs right
     * after clearing, before the fields are filled.
     */
    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.notifyTrackInfoChanged();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
