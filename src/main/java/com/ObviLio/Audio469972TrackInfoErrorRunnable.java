/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained.
 */
package com.ObviLio;

import android.widget.Toast;

final class Audio469972TrackInfoErrorRunnable implements Runnable {

    final Audio469972 owner;

    Audio469972TrackInfoErrorRunnable(Audio469972 owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
