package com.ObviLio;

	final class Audio610214$16
		implements MetadataFetcher.Listener
	{
		final Audio610214 outer;
		final AudioItem item;

		@Override
		public final void onMetadata(TrackMetadata metadata)
		{
			outer.showTrackInfo(item, metadata);
		}

		@Override
		public final void onError(String s, int i)
		{
			// Only codes -3 and -1 store s; other codes leave lastBadHtml as it was.
			if (i == -3 || i == -1)
			{
				outer.lastBadHtml = s;
			}
		}

			Audio610214$16(Audio610214 audio610214, AudioItem audioitem)
			{
				outer = audio610214;
				item = audioitem;
			}
	}
