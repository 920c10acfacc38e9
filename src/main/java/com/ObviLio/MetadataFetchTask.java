package com.ObviLio;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's statistics from its SHOUTcast (v1) server: the page /7.html at the
 * server root, whose body is
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * execute(streamUrl). On failure the callback gets onError(streamUrl, code), code -1 when the
 * page could not be fetched, -3 when it is not a statistics page and -2 for anything else, and
 * then onMetadata(StreamMetadata.empty()) so that the screen still shows what it knows.
 */
public class MetadataFetchTask extends TrackInfoTask {

    public interface AudioTaskCallback {
        void onMetadata(StreamMetadata md);

        void onError(String url, int code);
    }

    private static final String TAG = "MetadataFetchTask";

    private final AudioTaskCallback callback;
    private String streamUrl;

    public MetadataFetchTask(AudioTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    Object fetch(Object param) {
        streamUrl = (String) param;
        String page;
        try {
            URL statistics = new URL(new URL(streamUrl), "/7.html");
            HttpURLConnection connection = open(statistics);
            try {
                page = readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            Log.w(TAG, "Not a stream URL: " + streamUrl, e);
            return -2;
        } catch (IOException e) {
            Log.w(TAG, "Can't fetch the statistics of " + streamUrl, e);
            return -1;
        } catch (RuntimeException e) {
            Log.w(TAG, "Can't fetch the statistics of " + streamUrl, e);
            return -2;
        }
        StreamMetadata md = parse(page);
        return md != null ? md : (Object) (-3);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof StreamMetadata) {
            callback.onMetadata((StreamMetadata) result);
        } else {
            callback.onError(streamUrl, (Integer) result);
            callback.onMetadata(StreamMetadata.empty());
        }
    }

    /** The statistics in a 7.html page, or null when it is not one. */
    static StreamMetadata parse(String page) {
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata md = new StreamMetadata();
        try {
            md.currentListeners = Integer.parseInt(fields[0].trim());
            md.status = Integer.parseInt(fields[1].trim());
            md.peakListeners = Integer.parseInt(fields[2].trim());
            md.maxListeners = Integer.parseInt(fields[3].trim());
            md.uniqueListeners = Integer.parseInt(fields[4].trim());
            md.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        md.streamTitle = fields[6].trim();
        return md;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
