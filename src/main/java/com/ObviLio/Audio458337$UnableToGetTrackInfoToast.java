/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ObviLio;

import android.widget.Toast;

final class Audio458337$UnableToGetTrackInfoToast implements Runnable {
	final Audio458337 owner;
	
	Audio458337$UnableToGetTrackInfoToast(Audio458337 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
