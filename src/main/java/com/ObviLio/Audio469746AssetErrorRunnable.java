/*
 * Opens the track-info dialog with no tags read. It clears the activity's pending task and item,
 * takes title and description from the item, blanks artist, album, year and shoutcast, and swaps
 * dialog 3 for dialog 2.
 */
package com.ObviLio;

final class Audio469746AssetErrorRunnable
	implements Runnable
{
	final Audio469746 activity;
	final AudioItem item;

	Audio469746AssetErrorRunnable(final Audio469746 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
