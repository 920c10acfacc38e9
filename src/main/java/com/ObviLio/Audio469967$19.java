package com.ObviLio;

import android.widget.Toast;

/**
 * Runs when track info can't be fetched: it removes dialog 3 and does not show dialog 2.
 */
final class Audio469967$19 implements Runnable {
    final Audio469967 this$0;

    Audio469967$19(final Audio469967 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public void run() {
		// Track info could not be fetched: drop dialog 3
		// and tell the user
		this$0.removeDialog(3);
		
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
