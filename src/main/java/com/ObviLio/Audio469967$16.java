package com.ObviLio;

final class Audio469967$16 implements com.ObviLio.MetadataFetchTask.AudioTaskCallback {
    final Audio469967 this$0;
    final AudioItem val$item;

	Audio469967$16(final Audio469967 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public void onMetadata(com.ObviLio.StreamMetadata result) {
		this.this$0.showTrackInfoDialog(val$item, result);
	}

    @Override
	public void onError(String url, int status) {
    	// Only statuses -3 and -1 record the URL in lastBadHtml; other failures leave it as it
    	// was.
    	if (status == -3 || 
    		status == -1) {

    		this$0.lastBadHtml = url;
    	}
     }
 }
