/*
 * Closes dialog 3 on the given Audio469746 activity, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.ObviLio;

import android.widget.Toast;

final class ClearPendingRunnable
	implements Runnable
{
	/**
	 * Held so run() can remove its dialog and use it as the toast's context.
	 */
	final Audio469746 activity;

	ClearPendingRunnable(final Audio469746 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
