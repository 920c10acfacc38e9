package com.ObviLio;

/**
 * What a SHOUTcast server says about its stream on its statistics page (7.html). The shared
 * empty() instance stands for "no metadata"; screens recognise it by identity.
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 0 when the source is offline, anything else when it is on the air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle;

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the server names none. */
    public String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
