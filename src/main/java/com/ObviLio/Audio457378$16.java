/*
 * Passes fetched stream metadata to Audio457378's showTrackInfo; on error, it keeps the raw text
 * in lastBadHtml only for codes -3 and -1.
 */
package com.ObviLio;

final class TrackInfoMetadataCallback implements MetadataFetchTask.AudioTaskCallback {

	private final Audio457378 audio;
	private final AudioItem item;

	TrackInfoMetadataCallback(Audio457378 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String badMetadata, int exceptionType) {

		if(exceptionType == -3
				|| exceptionType == -1) {
			this.audio.lastBadHtml = badMetadata;
		}
	}
}
