/*
 * Passes fetched stream metadata for one item to the activity; on error it keeps the response text
 * in lastBadHtml only when speed is -3 or -1.
 */
package com.ObviLio;

final class TrackInfoDownloadListener implements MetadataFetchTask.AudioTaskCallback {

	TrackInfoDownloadListener(Audio610210 aactivity, AudioItem aitem) {
		this.activity = aactivity;
		this.item = aitem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		activity.onTrackInfoReady(item, metadata);
	}

	@Override
	public final void onError(String html, int speed) {
		// save last bad response
		if ((speed == -3) || (speed == -1))
			activity.lastBadHtml = html;
	}

	private final Audio610210 activity;
	private final AudioItem item;

}
