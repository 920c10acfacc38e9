package com.ObviLio;

	final class Audio610214$17
		implements TrackInfoListener
	{
		final Audio610214 outer;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo info)
		{
			// All fields are reset before being refilled. A null info therefore shows blanks
			// rather than the previous track's values.
			outer.removeDialog(3);
			outer.clearTrackInfo();
			outer.trackInfoTitle = item.title;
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
			outer.refreshTrackInfoViews();
			outer.showingTrackInfo = true;
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
		}

			Audio610214$17(Audio610214 audio610214, AudioItem audioitem)
			{
				outer = audio610214;
				item = audioitem;
			}
	}
