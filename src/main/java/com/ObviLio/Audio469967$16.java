/*
 * Handles a metadata fetch for one item: on success it shows the item's track-info dialog, and on
 * error status -1 or -3 it records the URL in lastBadHtml.
 */
package com.ObviLio;

final class Audio469967$16 implements com.ObviLio.MetadataFetchTask.AudioTaskCallback {
    final Audio469967 activity;
    final AudioItem item;

	Audio469967$16(final Audio469967 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onMetadata(com.ObviLio.StreamMetadata result) {
		this.activity.showTrackInfoDialog(item, result);
	}

    @Override
	public void onError(String url, int status) {
    	if (status == -3 || 
    		status == -1) {

    		activity.lastBadHtml = url;
    	}
     }
 }
