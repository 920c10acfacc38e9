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
		Audio469751.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null info sets the fields to empty strings, so values from an earlier track are not
		// shown.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoGenre = info.genre;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoGenre = "";
		}
		// This is always cleared, whether or not info is null.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio469751.access$5100(this.this$0);
		// The flag is set before showDialog(2), which shows the fields set above.
		this.this$0.showingTrackInfo = true;
		Audio469751.access$5500(this.this$0);
		this.this$0.showDialog(2);
		return;
	}

}
