/*
 * Fills the outer screen's track-info fields from the item alone, with artist, album, year and
 * shoutcast blank. It also clears its pending task and item, then swaps dialog 3 for dialog 2.
 */
package com.ObviLio;

	final class AssetOpenFailedRunnable
		implements Runnable
	{
		final Audio610214 outer;
		final AudioItem item;

		@Override
		public final void run()
		{
			// Matches the null-info path of the track info listener.
			outer.removeDialog(3);
			outer.trackInfoTask = null;
			outer.trackInfoItem = null;
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.trackInfoScrollY = 0;
			// Set before showDialog(2), which runs last.
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}

			AssetOpenFailedRunnable(Audio610214 audio610214, AudioItem audioitem)
			{
				outer = audio610214;
				item = audioitem;
			}
	}
