/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.ObviLio;

import android.widget.Toast;

final class Audio459159$19 implements Runnable {

	@Override
	public final void run() {
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio459159$19(Audio459159 audio) {
		this.audio = audio;
	}

	final Audio459159 audio;
}
