/*
 * Passes a metadata fetch's outcome for one item to the activity, which shows metadata as track
 * info.
 */
package com.ObviLio;

final class StreamMetadataCallback
	implements MetadataFetchTask.AudioTaskCallback
{
	final Audio469746 activity;
	final AudioItem item;

	StreamMetadataCallback(final Audio469746 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata streamMetadata)
	{
		activity.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(final String html, final int statusCode)
	{
		// Other status codes are ignored, leaving lastBadHtml unchanged.
		if (statusCode == -3 || statusCode == -1)
		{
			activity.lastBadHtml = html;
		}
	}
}
