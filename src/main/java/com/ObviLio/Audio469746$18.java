package com.ObviLio;

final class Audio469746$18
	implements Runnable
{
	final Audio469746 activity;
	final AudioItem item;

	Audio469746$18(final Audio469746 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.onTrackInfoLoaded();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoString();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
