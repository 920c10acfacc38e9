/*
 * Passes stream metadata fetched for one AudioItem to Audio469974.showTrackInfo. An error of type
 * -3 or -1 has its message kept in lastBad7Html, and other error types are ignored.
 */
package com.ObviLio;

/** Receives stream metadata for a track. */
final class MetadataListener implements MetadataFetchTask.AudioTaskCallback {

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int exceptionType) {
		if (exceptionType == -3 || exceptionType == -1) {
			audio.lastBad7Html = message;
		}
	}

	final AudioItem item;
	final Audio469974 audio;

	MetadataListener(Audio469974 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
} // final class MetadataListener
