/*
 * Posted task that closes dialog 3 on the owner and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.ObviLio;

import android.widget.Toast;

final class AudioToastRunnable implements Runnable {
	final Audio610198 owner;

	AudioToastRunnable(Audio610198 audio610198) {
		super();
		this.owner = audio610198;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Removes dialog 3 first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
