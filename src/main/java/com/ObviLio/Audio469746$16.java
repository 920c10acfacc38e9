package com.ObviLio;

/**
 * Stores the raw HTML only for status codes -3 and -1; every other code is ignored.
 */
final class Audio469746$16
	implements StreamMetadataFetcher.ProgressListener
{
	final Audio469746 activity;
	final AudioItem item;

	Audio469746$16(final Audio469746 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataReceived(final StreamMetadata streamMetadata)
	{
		activity.parseTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onStatus(final String html, final int statusCode)
	{
		if (statusCode == -3 || statusCode == -1)
		{
			activity.lastBadHtml = html;
		}
	}
}
