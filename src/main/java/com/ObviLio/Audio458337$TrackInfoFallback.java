/*
 * Runnable that closes dialog 3 and shows dialog 2 using only the item's title and description,
 * with artist, album, year and shoutcast set to empty strings.
 */
package com.ObviLio;

final class Audio458337$TrackInfoFallback implements Runnable {
	final Audio458337 owner;
	final AudioItem item;

	Audio458337$TrackInfoFallback(Audio458337 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Display track info, but without any track metadata data elements
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Each info display starts with scroll position 0.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
