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
        // Shows the item's own title and description, with the fetched fields left blank.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The text is rebuilt only after all fields are set.
        outer.updateTrackInfoText();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
