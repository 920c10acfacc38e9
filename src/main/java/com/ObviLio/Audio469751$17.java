package com.ObviLio;

/**
 * Fills the track info fields for the captured item, then swaps dialog 3 for dialog 2.
 */
final class Audio469751$17 implements TrackInfoCallback {

	final Audio469751 this$0;
	final AudioItem val$item;

	Audio469751$17(Audio469751 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingTrackInfoItem = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null info sets the fields to empty strings, so values from an earlier track are not
		// shown.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// This is always cleared, whether or not info is null.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// The flag is set before showDialog(2), which shows the fields set above.
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		return;
	}

}
