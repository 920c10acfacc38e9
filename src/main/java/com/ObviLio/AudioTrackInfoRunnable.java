/*
 * Runnable fallback that shows dialog 2 for one item with only its title and description filled
 * and the other fields empty, after closing dialog 3 and clearing the owner's pending track-info
 * task and item.
 */
package com.ObviLio;

final class AudioTrackInfoRunnable implements Runnable {
	final Audio610198 owner;
	final AudioItem item;

	AudioTrackInfoRunnable(Audio610198 audio610198, AudioItem audioItem) {
		super();
		this.owner = audio610198;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same fields as AudioTrackInfoCallback with null track info.
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
