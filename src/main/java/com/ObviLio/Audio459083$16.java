/*
 * Links one AudioItem to a metadata fetch callback, so fetched metadata is shown against that item
 * in the outer Audio459083.
 */
package com.ObviLio;

final class Audio459083$16
    implements com.ObviLio.MetadataFetchTask.AudioTaskCallback
{

    Audio459083$16(Audio459083 audio459083, AudioItem audioitem)
    {
        outer = audio459083;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only these two codes keep the html in lastBadHtml; any other error code leaves the outer
        // state unchanged.
        if (errorCode == -3 || errorCode == -1)
        {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        outer.showTrackInfo(item, streammetadata);
    }

    private final Audio459083 outer;
    private final AudioItem item;
}
