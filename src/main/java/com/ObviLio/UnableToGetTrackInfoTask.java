/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ObviLio;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {

	UnableToGetTrackInfoTask(Audio610210 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio610210 activity;

}
