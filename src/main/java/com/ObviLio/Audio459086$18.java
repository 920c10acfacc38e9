/*
 * A Runnable that opens the same track-info dialog without a lookup: the title and description
 * come from the item, and artist, album, year and Shoutcast text are blank. Unlike the lookup
 * callback, it calls markCurrentTrackInShoutcast before filling the fields.
 */
package com.ObviLio;

final class Audio459086$18 implements Runnable {    

    final Audio459086 outer;
    final AudioItem item;
    
    Audio459086$18(Audio459086 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTags();
        outer.markCurrentTrackInShoutcast();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.setUpEditTextMenu();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
