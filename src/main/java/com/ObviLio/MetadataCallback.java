/*
 * Receives one track's fetched tags and hands them to the activity: it clears the pending fetch,
 * fills the track-info fields from the item and the tags, using empty strings when no tags came
 * back, then closes dialog 3 and shows dialog 2.
 */
package com.ObviLio;

final class MetadataCallback
	implements TrackInfoCallback
{
	final Audio469746 activity;
	final AudioItem item;

	MetadataCallback(final Audio469746 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo lastFetchedTrackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		if (lastFetchedTrackInfo != null)
		{
			activity.trackInfoArtist = lastFetchedTrackInfo.artist;
			activity.trackInfoAlbum = lastFetchedTrackInfo.album;
			activity.trackInfoYear = lastFetchedTrackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
