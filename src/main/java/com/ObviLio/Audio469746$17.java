package com.ObviLio;

final class Audio469746$17
	implements InfoCallback
{
	final Audio469746 activity;
	final AudioItem item;

	Audio469746$17(final Audio469746 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo lastFetchedTrackInfo)
	{
		activity.removeDialog(3);
		activity.onTrackInfoLoaded();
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
		activity.updateTrackInfoString();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
