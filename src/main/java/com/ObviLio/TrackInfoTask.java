package com.ObviLio;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the track-info fetches. A screen keeps whichever one runs in one field, so that the
 * progress dialog's cancel and onDestroy can stop it with cancel(true). Each task takes a single
 * parameter (a URL, or an AssetFileDescriptor), works in the background and reports to its
 * callback on the main thread. A cancelled task reports nothing: AsyncTask then calls onCancelled
 * instead of onPostExecute.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** SHOUTcast servers answer their statistics pages only to a browser. */
    static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

    @Override
    protected final Object doInBackground(Object... params) {
        return fetch(params[0]);
    }

    /** Runs in the background; its result goes to onPostExecute. */
    abstract Object fetch(Object param);

    /** Opens a GET of url with the browser User-Agent; anything but 200 OK is an IOException. */
    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        return connection;
    }
}
