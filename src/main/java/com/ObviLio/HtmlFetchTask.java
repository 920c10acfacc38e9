package com.ObviLio;

import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a remote file's tags over HTTP: execute(url) reads the ID3v2 tag at the start of the file
 * (v2.2, v2.3 or v2.4), only the tag's bytes, and reports artist, album and year, or null when
 * the file can't be read or has no ID3v2 tag.
 */
public class HtmlFetchTask extends TrackInfoTask {

    private static final String TAG = "HtmlFetchTask";

    private final TrackInfoCallback callback;

    public HtmlFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    Object fetch(Object param) {
        try {
            HttpURLConnection connection = open(new URL((String) param));
            try {
                return readId3(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Can't read the tags of " + param, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }

    /** The tags of the ID3v2 tag that in starts with, or null when it starts with none. */
    static TrackInfo readId3(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || version < 2 || version > 4) {
            return null;
        }
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        int pos = 0;
        // An extended header (flag 0x40, v2.3 and v2.4) comes before the frames.
        if (version > 2 && (header[5] & 0x40) != 0) {
            pos = version == 4 ? syncsafe(tag, 0) : 4 + bigEndian(tag, 0, 4);
        }
        int headerSize = version == 2 ? 6 : 10;
        int idSize = version == 2 ? 3 : 4;
        String artist = null, album = null, year = null;
        while (pos + headerSize <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, idSize, "ISO-8859-1");
            int size = version == 4 ? syncsafe(tag, pos + 4)
                    : bigEndian(tag, pos + idSize, idSize);
            int body = pos + headerSize;
            if (size < 0 || body + size > tag.length) {
                break;
            }
            if (id.equals("TPE1") || id.equals("TP1")) {
                artist = text(tag, body, size);
            } else if (id.equals("TALB") || id.equals("TAL")) {
                album = text(tag, body, size);
            } else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC")) {
                year = text(tag, body, size);
                // A v2.4 recording time is a timestamp: yyyy-MM-ddTHH:mm:ss
                if (year.length() > 4) {
                    year = year.substring(0, 4);
                }
            }
            pos = body + size;
        }
        return new TrackInfo(artist, album, year);
    }

    /** A text frame: an encoding byte (0 ISO-8859-1, 1 UTF-16, 2 UTF-16BE, 3 UTF-8), then text. */
    private static String text(byte[] tag, int start, int size) throws UnsupportedEncodingException {
        if (size < 1) {
            return "";
        }
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = tag[start];
        String value = new String(tag, start + 1, size - 1,
                charsets[encoding >= 0 && encoding < 4 ? encoding : 0]);
        // The text ends at the first NUL; v2.4 separates several values with one.
        int nul = value.indexOf('\0');
        return (nul >= 0 ? value.substring(0, nul) : value).trim();
    }

    private static int syncsafe(byte[] b, int off) {
        return (b[off] & 0x7f) << 21 | (b[off + 1] & 0x7f) << 14 | (b[off + 2] & 0x7f) << 7
                | (b[off + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int off, int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = value << 8 | (b[off + i] & 0xff);
        }
        return value;
    }
}
