/*
 * A download progress listener bound to one item. Errors with web code -3 or -1 store their
 * message in outer.lastBadHtml, other codes are ignored, and metadata is passed to
 * outer.showTrackInfo together with the item.
 */
package com.ObviLio;

final class Audio459086$16 implements AudioDownloader.ProgressListener {
    final Audio459086 outer;
    final AudioItem item;    
    
    Audio459086$16(Audio459086 outer, AudioItem item)
    {
        super();
        this.outer = outer;
        this.item = item;
    }
    
	@Override
	public final void onError(String message, int webCode)
	{
		if ((webCode == -3) || (webCode == -1))
		{
			outer.lastBadHtml = message;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}

}
