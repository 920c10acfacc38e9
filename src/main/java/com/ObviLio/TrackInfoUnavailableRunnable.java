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
			// Dialog 3 is removed first, as in the other callbacks.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

			TrackInfoUnavailableRunnable(Audio610214 audio610214214)
			{
				this.outer = audio610214214;
			}
	}
