/*
 * Handles a finished track-info lookup for one item. It closes dialog 3, clears the pending
 * lookup, and fills the outer object's track-info fields from the item and the result. It then
 * opens dialog 2 scrolled to the top.
 */
package com.ObviLio;

	final class AssetTrackInfoCallback
		implements TrackInfoCallback
	{
		final Audio610214 outer;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			outer.removeDialog(3);
			outer.trackInfoTask = null;
			outer.trackInfoItem = null;
			outer.trackInfoTitle = item.title;
			// A null result leaves artist, album and year as empty strings.
			if (info != null)
			{
				outer.trackInfoArtist = info.artist;
				outer.trackInfoAlbum = info.album;
				outer.trackInfoYear = info.year;
			} else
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

			AssetTrackInfoCallback(Audio610214 audio610214, AudioItem audioitem)
			{
				outer = audio610214;
				item = audioitem;
			}
	}
