/*
 * A callback for a track-info lookup that closes dialog 3, clears tags, fills outer's track-info
 * fields, marks the current track and then opens dialog 2. The title and description always come
 * from the item. Artist, album and year come from the result, or are blank when the result is
 * null. The Shoutcast text is always blank.
 */
package com.ObviLio;

final class Audio459086$17 implements InfoCallback {

    final Audio459086 outer;
    final AudioItem item;
    
    Audio459086$17(Audio459086 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.clearTags();
        if (trackInfo != null)
        {
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setUpEditTextMenu();
        outer.trackInfoLoaded = true;
        outer.markCurrentTrackInShoutcast();
        outer.showDialog(2);
    }
}
