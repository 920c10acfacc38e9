package com.ObviLio;

/**
 * Shows dialog 2 with only the item's own title and description. Every other field is blanked.
 */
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
        Audio456865.access$5300(outer);
        // Unlike the InfoCallback path, this step runs before the fields are assigned.
        Audio456865.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio456865.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
