package com.ObviLio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads a bundled asset's tags: execute(assetFileDescriptor) hands the asset's part of the APK
 * to MediaMetadataRetriever and reports artist, album and year, or null when they can't be read.
 * The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask {

    private static final String TAG = "AssetInfoTask";

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    Object fetch(Object param) {
        AssetFileDescriptor fd = (AssetFileDescriptor) param;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't read the tags of an asset", e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Can't release the retriever", e);
            }
            try {
                fd.close();
            } catch (IOException e) {
                Log.w(TAG, "Can't close an asset", e);
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
