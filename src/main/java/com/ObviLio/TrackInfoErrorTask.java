package com.ObviLio;

import android.widget.Toast;

/** Tells the user about a problem getting TrackInfo. */
final class TrackInfoErrorTask implements Runnable {
	final Audio469974 audio;

	TrackInfoErrorTask(Audio469974 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
} // final class TrackInfoErrorTask
