/*
 * A Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.ObviLio;

import android.widget.Toast;

final class Audio459086$19 implements Runnable {

    final Audio459086 outer;
    
    Audio459086$19(Audio459086 outer)
    {
        super();
        this.outer = outer;
    }
    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
