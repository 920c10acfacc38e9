package com.ObviLio;

import android.widget.Toast;

final class Audio469468ClearTrackInfoRunnable implements Runnable {
    final Audio469468 this$0;
    
    Audio469468ClearTrackInfoRunnable(final Audio469468 activity) {
        this.this$0 = activity;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
