package com.ObviLio;

import android.widget.Toast;

final class Audio469751$19 implements Runnable {

	final Audio469751 this$0;

	Audio469751$19( Audio469751   audio ) {
		this.this$0 = audio;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
