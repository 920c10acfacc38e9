/*
 * Track-info callback that dismisses dialog 3, clears the pending task and item, and fills the
 * activity's display fields from the result. It uses empty strings when the track is null and
 * takes the title and description from the item. It then resets the scroll position and shows
 * dialog 2.
 */
package com.ObviLio;

final class Audio459159$17 implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo track) {
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
        if (track != null) {
	        audio.trackInfoArtist = track.artist;
	        audio.trackInfoAlbum = track.album;
	        audio.trackInfoYear = track.year;
        } else {
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio459159$17(Audio459159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio459159 audio;
	final AudioItem item;
}
