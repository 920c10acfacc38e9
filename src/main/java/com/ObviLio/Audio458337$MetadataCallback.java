/*
 * Passes fetched stream metadata for one AudioItem to its owner for display.
 */
package com.ObviLio;

final class Audio458337$MetadataCallback implements MetadataFetchTask.AudioTaskCallback {
	final Audio458337 owner;
	final AudioItem item;

	Audio458337$MetadataCallback(Audio458337 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String audioUrl, int errorCode) {
		// Only error codes -3 and -1 record the failing URL on the owner; any other code changes
		// nothing.
		if (errorCode == -3 || errorCode == -1) {
			// Remember the URL that failed
			owner.lastFailedUrl = audioUrl;
		}
	}
}
