/*
 * Runnable that, when run, closes dialog 3 on the given activity and shows a long toast saying
 * track info could not be obtained.
 */
package com.ObviLio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1600688773_a881c15967 activity;

    TrackInfoErrorRunnable(Audioplayer_1600688773_a881c15967 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
