package com.ObviLio;

final class AudioDownloadListener implements AudioDownloader.ProgressListener {
	final Audio610198 owner;
	final AudioItem item;

	AudioDownloadListener(Audio610198 audio610198, AudioItem audioItem) {
		this.owner = audio610198;
		this.item = audioItem;
	}

	@Override
	public final void onStatusChanged(String chars, int code) {
		// Only codes -1 and -3 are recorded; the text is kept in lastBadHtml, and other codes are
		// ignored.
		switch (code) {
			case -1:
			case -3:
				this.owner.lastBadHtml = chars;
				break;
		}
	}

	@Override
	public final void onMetadataReceived(StreamMetadata metadata) {
		Audio610198.access$3300(this.owner, this.item, metadata);
	}
}
