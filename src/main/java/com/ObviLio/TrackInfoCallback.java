package com.ObviLio;

/** Receives the tags of an asset or remote file on the main thread. */
public interface TrackInfoCallback {
    /** info is null when no tags could be read. */
    void onTrackInfo(TrackInfo info);
}
