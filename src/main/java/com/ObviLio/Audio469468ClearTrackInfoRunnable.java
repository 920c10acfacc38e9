/*
 * Removes dialog 3 and shows a long toast with the unable-to-get-track-info string, leaving every
 * track-info field of the activity as it was.
 */
package com.ObviLio;

import android.widget.Toast;

final class Audio469468ClearTrackInfoRunnable implements Runnable {
    final Audio469468 activity;
    
    Audio469468ClearTrackInfoRunnable(final Audio469468 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
