package com.ObviLio;

import android.widget.Toast;

final class Audio459083$19
    implements Runnable
{

    Audio459083$19(Audio459083 audio459083)
    {
        outer = audio459083;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open behind the message.
        Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }

    private final Audio459083 outer;
}
