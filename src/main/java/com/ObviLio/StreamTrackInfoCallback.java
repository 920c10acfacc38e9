/*
 * Forwards stream metadata for an item to the outer object's showTrackInfo. On error codes -3 or
 * -1 it keeps the error text in lastBadHtml and ignores all other codes.
 */
package com.ObviLio;

	final class StreamTrackInfoCallback
		implements MetadataFetchTask.AudioTaskCallback
	{
		final Audio610214 outer;
		final AudioItem item;

		@Override
		public final void onMetadata(StreamMetadata metadata)
		{
			outer.showTrackInfo(item, metadata);
		}

		@Override
		public final void onError(String s, int i)
		{
			if (i == -3 || i == -1)
			{
				outer.lastBadHtml = s;
			}
		}

			StreamTrackInfoCallback(Audio610214 audio610214, AudioItem audioitem)
			{
				outer = audio610214;
				item = audioitem;
			}
	}
