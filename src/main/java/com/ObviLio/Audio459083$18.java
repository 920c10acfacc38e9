/*
 * Shows dialog 2 for one AudioItem using only its title and description, after closing dialog 3,
 * clearing the pending fetch state and emptying every other trackInfo field.
 */
package com.ObviLio;

final class Audio459083$18
    implements Runnable
{

    Audio459083$18(Audio459083 audio459083, AudioItem audioitem)
    {
        outer = audio459083;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Leaves the outer state in the same form as the null-result path of the track info
        // callback.
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    private final Audio459083 outer;
    private final AudioItem item;
}
