package com.ObviLio;

/**
 * How the screens' tracks are played: streamed by the playback service.
 */
public enum PlayerType {
    STREAM
}
