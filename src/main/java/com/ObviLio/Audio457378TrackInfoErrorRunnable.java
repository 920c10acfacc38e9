/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.ObviLio;

import android.widget.Toast;

final class Audio457378TrackInfoErrorRunnable implements Runnable {

	private final Audio457378 audio;

	Audio457378TrackInfoErrorRunnable(Audio457378 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
