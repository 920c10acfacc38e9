/*
 * Metadata callback bound to one activity and one item: on success it shows that item's track
 * info, and on an error with status -3 or -1 it keeps the returned HTML on the activity.
 */
package com.ObviLio;

final class Audio459159$16 implements MetadataFetchTask.AudioTaskCallback {

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int status) {
		if ((status == -3) || (status == -1)) {
			audio.lastBadHtml = html;
		}
	}

	Audio459159$16(Audio459159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio459159 audio;
	final AudioItem item;
}
