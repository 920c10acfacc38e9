/*
 * Takes the looked-up track info for one AudioItem and closes dialog 3 on the outer Audio459083.
 * It then clears the pending fetch state, fills the trackInfo fields from the item and the result,
 * and opens dialog 2.
 */
package com.ObviLio;

final class Audio459083$17
    implements com.ObviLio.TrackInfoCallback
{

    Audio459083$17(Audio459083 audio459083, AudioItem audioitem)
    {
        outer = audio459083;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so no values carry over from a previous item.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        }
        else
        {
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

    private final Audio459083 outer;
    private final AudioItem item;
}
