package com.ObviLio;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio456865$19 implements Runnable {
    final Audio456865 outer;

    Audio456865$19(final Audio456865 audio456865) {
        super();
        outer = audio456865;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
