/*
 * Callback for a metadata fetch tied to one item: metadata goes to the owner's showTrackInfo for
 * that item, and error text with codes -1 or -3 is kept in lastBadHtml, while other codes are
 * ignored.
 */
package com.ObviLio;

final class AudioDownloadListener implements MetadataFetchTask.AudioTaskCallback {
	final Audio610198 owner;
	final AudioItem item;

	AudioDownloadListener(Audio610198 audio610198, AudioItem audioItem) {
		this.owner = audio610198;
		this.item = audioItem;
	}

	@Override
	public final void onError(String chars, int code) {
		switch (code) {
			case -1:
			case -3:
				this.owner.lastBadHtml = chars;
				break;
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}
}
