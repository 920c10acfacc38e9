package com.ObviLio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread from start() until stop(); the screens blink their
 * time label with it while playback is paused.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Runnable tick;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a blinker already running starts over. */
    public void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
