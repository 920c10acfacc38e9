package com.ObviLio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. SKELETON: the service helper writes the whole class.
 */
public class AudioService extends Service {
    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
