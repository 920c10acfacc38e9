package com.ObviLio;

import android.widget.Toast;

	final class TrackInfoUnavailableRunnable
		implements Runnable
	{
		final Audio610214 outer;

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			// Duration 1 equals Toast.LENGTH_LONG; dialog 3 is removed first, as in the other
			// callbacks.
			Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
		}

			TrackInfoUnavailableRunnable(Audio610214 audio610214214)
			{
				this.outer = audio610214214;
			}
	}
