package com.ObviLio;

import android.widget.Toast;

/**
 * Runs when track info can't be fetched: it removes dialog 3 and does not show dialog 2.
 */
final class Audio469967$19 implements Runnable {
    final Audio469967 activity;

    Audio469967$19(final Audio469967 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Track info could not be fetched: drop dialog 3
		// and tell the user
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
