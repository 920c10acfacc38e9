/*
 * Runnable that removes dialog 3 from the activity and shows the unable_to_get_track_info string
 * as a long toast.
 */
package com.ObviLio;

import android.widget.Toast;

final class Audio469753$19 implements Runnable
{
    final Audio469753 activity;
    
    Audio469753$19(final Audio469753 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
