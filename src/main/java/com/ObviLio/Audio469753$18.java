/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description, with
 * artist, album, year and shoutcast blanked, after removing dialog 3 and clearing trackInfoTask
 * and pendingItem.
 */
package com.ObviLio;

final class Audio469753$18 implements Runnable {
	final Audio469753 activity;
	final AudioItem item;

	Audio469753$18(final Audio469753 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.pendingItem = null;
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
