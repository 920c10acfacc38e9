package com.ObviLio;

	final class Audio610214$18
		implements Runnable
	{
		final Audio610214 outer;
		final AudioItem item;

		@Override
		public final void run()
		{
			// Matches the null-info path of the track info listener, but prepareTrackInfoDialog
			// runs before the fields are filled.
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.prepareTrackInfoDialog();
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			outer.refreshTrackInfoViews();
			outer.showingTrackInfo = true;
			outer.showDialog(2);
		}

			Audio610214$18(Audio610214 audio610214, AudioItem audioitem)
			{
				outer = audio610214;
				item = audioitem;
			}
	}
