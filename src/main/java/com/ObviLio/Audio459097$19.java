/*
 * Closes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.ObviLio;

import android.widget.Toast;

final class Audio459097$19 implements Runnable {
    final Audio459097 outer;

    Audio459097$19(Audio459097 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
