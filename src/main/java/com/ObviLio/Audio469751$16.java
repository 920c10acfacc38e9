/*
 * Bridges a metadata fetch back to the Audio469751 instance it captured: successful results go to
 * showTrackInfo, and some failures keep their HTML there.
 */
package com.ObviLio;

/**
 * Passes stream metadata for the captured item to Audio469751.showTrackInfo.
 */
final class Audio469751$16 implements MetadataFetchTask.AudioTaskCallback {

    final Audio469751 audio;
    final AudioItem item;

    Audio469751$16(Audio469751 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onMetadata(StreamMetadata metadata) {
        this.audio.showTrackInfo(this.item, metadata);
        return;
    }

    @Override
    public void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other error code is dropped.
        if ((code == -3) || (code == -1)) {
            this.audio.lastBadHtml = html;
        }
        return;
    }
}
