/*
 * Receives track info for one item, closes dialog 3, clears the owner's pending track-info task
 * and item, and fills the owner's display fields from the item's title and description plus the
 * info's artist, album and year, then shows dialog 2 with scroll reset.
 */
package com.ObviLio;

final class AudioTrackInfoCallback implements TrackInfoCallback {
	final Audio610198 owner;
	final AudioItem item;

	AudioTrackInfoCallback(Audio610198 audio610198, AudioItem item) {
		super();
		this.owner = audio610198;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.trackInfoItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings rather than null.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
