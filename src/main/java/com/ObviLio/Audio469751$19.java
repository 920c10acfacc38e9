/*
 * Reports that track info could not be fetched, as a long toast shown with the Audio469751
 * instance as context.
 */
package com.ObviLio;

import android.widget.Toast;

final class Audio469751$19 implements Runnable {

	final Audio469751 audio;

	Audio469751$19( Audio469751   audio ) {
		this.audio = audio;
	}

	@Override
	public void run() {
		this.audio.removeDialog(3);
		// Dialog 3 is removed before the toast.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
