/*
 * Opens the track info dialog for an item using only its own title and description, with artist,
 * album, year and shoutcast fields blank, after closing dialog 3 and clearing the pending lookup.
 */
package com.ObviLio;

final class DefaultTrackInfoTask implements Runnable  {

	DefaultTrackInfoTask(Audio610210 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	private final Audio610210 activity;
	private final AudioItem item;

}
