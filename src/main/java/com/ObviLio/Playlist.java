/*
 * A Playlist owns its list of AudioItems and a cursor that is either -1 or a valid index; lookups
 * give null for any other index, and advance and previous move the cursor under the repeat mode.
 * It also keeps the four arrays it was made from, so a PlaylistExpander can be seeded with them
 * and a PlaylistLoader can save and restore them. PlaylistBuilder turns the arrays straight into
 * tracks, PlaylistExpander replaces each expandable entry with the items of an RSS feed fetched
 * over HTTP and can be cancelled from another thread, and PlaylistLoader round-trips the whole
 * playlist, cursor and modes included, through a JSON file guarded by a small state machine.
 */
package com.ObviLio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its cursor (the current index) and its play modes. Playlists come
 * from a PlaylistBuilder (a screen's four track arrays), a PlaylistExpander (the same arrays with
 * every feed entry replaced by the feed's tracks) or a PlaylistLoader (a saved playlist file).
 */
public class Playlist {
    /** The assets folder that holds the asset tracks. */
    public static final String ASSET_FOLDER = "audio";

    /**
     * SHUFFLE is applied once, when a PlaylistBuilder builds the playlist; shuffle can also be
     * called later.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only affects a track that ended; ALL_TRACKS makes both advance and previous wrap
     * around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How feed entries are expanded: by the screen's PlaylistManager. */
    public enum ExpandMode { AUTOMATIC }

    /** Why the cursor moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * isSamePlaylist compares playlists by this value alone.
     */
    public String id;
    /**
     * PlaylistBuilder sets this to its ownerClassName.
     */
    public String name;
    public String folder = ASSET_FOLDER;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    /** The track arrays this playlist was built from; they seed a later expansion. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /** The service's playback state when the screen last handed this playlist over. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * A list of its own: the constructor copies the given items into it, so later changes to the
     * caller's list do not reach the playlist.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Kept at -1 or a valid index by setCurrentIndex, advance and previous.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items.addAll(items);
    }

    /**
     * Any out-of-range index, -1 included, gives null rather than throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * An invalid index clears the cursor instead of being clamped: setCurrentIndex(5) on three
     * tracks gives -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The explicit -1 check keeps isCurrentIndex(-1) false even when no track is current.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Matches by isSameTrack, unlike indexOfUri, which compares only the URI; the first match
     * wins.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri never matches, so it gives -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist, whatever its tracks and order. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id is not the same as any other, not even one that also has a
        // null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Different sizes settle it at once; otherwise the tracks are compared pairwise with
        // isSameTrack.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // The current item is remembered by reference and looked up again after the shuffle, so
        // the cursor follows the track to its new place.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, new Random());
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves the cursor on. A track that ended is repeated under ONE_TRACK; past the last track the
     * cursor wraps to the first under ALL_TRACKS and otherwise stays. Returns whether there is a
     * track to play at the cursor now.
     */
    public boolean advance(AdvanceReason reason) {
        // An empty playlist never has a track to play, whatever the modes.
        if (items.isEmpty()) {
            return false;
        }
        // A manual skip moves on even under ONE_TRACK; with no current track the repeat is skipped
        // and the next step selects index 0.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // For example, with three tracks at index 1 the cursor goes to 2; at index 2 it stays put
        // unless ALL_TRACKS sends it to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        // The cursor stays on the last track, so a later previous still works from there.
        return false;
    }

    /**
     * Moves the cursor back; from the first track it wraps to the last under ALL_TRACKS and
     * otherwise stays. Returns whether the cursor moved to a track.
     */
    public boolean previous() {
        // ONE_TRACK plays no part here; only ALL_TRACKS changes the behaviour at the first track.
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (currentIndex == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        // With no current track, previous selects the first track rather than the last.
        if (currentIndex == -1) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Whether a screen's track arrays hold an entry that expands into tracks. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (AudioItem.TrackType.parse(types[i], i < files.length ? files[i] : null).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** The hook a screen calls before it reconciles its playlist with the service's. */
    public static void syncState() {
    }

    /**
     * One item per entry of files; a missing title or description becomes an empty string, a
     * missing type becomes null for TrackType.parse, and a null files array gives an empty list.
     */
    static List<AudioItem> itemsOf(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
        List<AudioItem> list = new ArrayList<AudioItem>();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String type = trackTypes != null && i < trackTypes.length ? trackTypes[i] : null;
                list.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(type, files[i])));
            }
        }
        return list;
    }

    /**
     * Keeps arrays of unequal length from throwing: a missing entry reads as an empty string.
     */
    private static String at(String[] array, int i) {
        return array != null && i < array.length ? array[i] : "";
    }

    /** Builds a screen's playlist from its four track arrays. */
    public static class PlaylistBuilder {
        /** The playlist's id. */
        public String key;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that owns the playlist; it names the playlist. */
        public String ownerClassName;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistBuilder(Context context) {
        }

        /**
         * The four arrays are read here and turned into tracks only in build, so this must be
         * called first; without it build gives an empty playlist.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            trackTypes = resources.getStringArray(typesRes);
            return this;
        }

        /**
         * key becomes the id and ownerClassName the name; the arrays are shared with the playlist,
         * not copied.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(key, ownerClassName, itemsOf(files, titles, descriptions, trackTypes));
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The cursor is still -1 at this point, so the shuffle has no current track to keep.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist from track arrays with each feed entry replaced by the tracks the feed
     * lists, fetched over HTTP. Without arrays of its own it expands the seed arrays.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        private final String id;
        private final String name;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private String[] newFiles;
        private String[] newTitles;
        private String[] newDescriptions;
        private String[] newTrackTypes;
        /**
         * running, finished, cancelled and connection are volatile because cancel and the state
         * queries may come from a thread other than the one running build.
         */
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Arrays given here take precedence over the public seed arrays in build.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            newFiles = files;
            newTitles = titles;
            newDescriptions = descriptions;
            newTrackTypes = trackTypes;
            return this;
        }

        /** The expanded playlist, or null when cancelled or when a feed could not be read. */
        public Playlist build() {
            running = true;
            try {
                // The four arrays are taken as a set: if newFiles is null, all four seed arrays
                // are used, even when other new arrays were given.
                String[] f = newFiles != null ? newFiles : files;
                List<AudioItem> expanded = new ArrayList<AudioItem>();
                for (AudioItem entry : itemsOf(f, newFiles != null ? newTitles : titles,
                        newFiles != null ? newDescriptions : descriptions, newFiles != null ? newTrackTypes : trackTypes)) {
                    // Cancellation is checked between entries, so at most the feed being fetched
                    // runs on after a cancel.
                    if (cancelled) {
                        return null;
                    }
                    if (entry.type.isExpandable()) {
                        // A feed that cannot be fetched or parsed makes the whole build give null,
                        // not a playlist without that feed's tracks.
                        expanded.addAll(readFeed(entry.uri));
                    } else {
                        expanded.add(entry);
                    }
                }
                // A cancel during the last fetch can leave partial text; this check discards any
                // result built from it.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, name, expanded);
                playlist.files = f;
                playlist.titles = newFiles != null ? newTitles : titles;
                playlist.descriptions = newFiles != null ? newDescriptions : descriptions;
                playlist.trackTypes = newFiles != null ? newTrackTypes : trackTypes;
                // The playlist starts with no current track and keeps the arrays it was expanded
                // from, so it can be expanded again later.
                return playlist;
            } catch (IOException e) {
                return null;
            } catch (XmlPullParserException e) {
                return null;
            } finally {
                // Set even when build returns null or throws, so isPending is false after any
                // attempt.
                running = false;
                finished = true;
            }
        }

        /** The feed's items that carry an enclosure, as remote files. */
        private List<AudioItem> readFeed(String uri) throws IOException, XmlPullParserException {
            String body = fetch(uri);
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(body));
            String title = null;
            String description = null;
            String enclosure = null;
            // Only elements inside an item count, so the channel's own title and description are
            // ignored.
            boolean inItem = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if ("item".equals(tag)) {
                        inItem = true;
                        // Resets the fields so one item's values never carry over to the next.
                        title = description = enclosure = null;
                    } else if (inItem && "title".equals(tag)) {
                        // nextText reads the element's whole text and moves the parser to its end
                        // tag.
                        title = parser.nextText().trim();
                    } else if (inItem && "description".equals(tag)) {
                        description = parser.nextText().trim();
                    } else if (inItem && "enclosure".equals(tag)) {
                        enclosure = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    // Items without an enclosure URL, or with an empty one, are skipped.
                    if (enclosure != null && enclosure.length() > 0) {
                        tracks.add(new AudioItem(enclosure, title != null ? title : "",
                                description != null ? description : "", AudioItem.TrackType.FILE));
                    }
                }
            }
            return tracks;
        }

        private String fetch(String uri) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
            // Published so that cancel, on another thread, can disconnect a fetch that is blocked
            // reading.
            connection = conn;
            try {
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200, redirects included, becomes an IOException.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + uri);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel ends the loop early, leaving partial text that build discards.
                for (int n = in.read(buffer); n != -1 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return out.toString("UTF-8");
            } finally {
                conn.disconnect();
                // Cleared once the fetch is done, so a later cancel does not disconnect a
                // connection already finished.
                connection = null;
            }
        }

        /** Stops the expansion; a fetch under way is cut off. */
        public void cancel() {
            cancelled = true;
            // Reading the field once into a local avoids a null between the check and the call if
            // fetch clears it meanwhile.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made but not built yet. */
        public boolean isPending() {
            return !running && !finished;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder with the time of saving, and loads
     * it back: open reads the file and its timestamp, read makes the playlist.
     */
    public static class PlaylistLoader {
        /**
         * OPENING and SAVING are the running states, OPEN means opened but not read yet, and
         * CANCELLED is final: setState refuses any change after it.
         */
        public enum FileState { NEW, OPENING, OPEN, FAILED, READ, SAVING, SAVED, CANCELLED }

        /**
         * Volatile so another thread's change, a cancel included, is visible to the thread doing
         * the work.
         */
        public volatile FileState state = FileState.NEW;
        /** When the opened file was saved, in ms since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * If the loader was cancelled, returns without reading anything or throwing.
         */
        public void open(Context context, String filename) throws IOException {
            if (!setState(FileState.OPENING)) {
                return;
            }
            String text;
            try {
                InputStream in = context.openFileInput(filename);
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                    text = out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                setState(FileState.FAILED);
                throw e;
            }
            try {
                JSONObject object = new JSONObject(text);
                // A file without a timestamp counts as not a playlist file and leaves json null.
                timestamp = object.getLong("timestamp");
                json = object;
                setState(FileState.OPEN);
            } catch (JSONException e) {
                setState(FileState.FAILED);
            }
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /** The playlist of the opened file, or null when none was opened. */
        public Playlist read(Context context) {
            // Gives null unless open succeeded first, and also after a cancel.
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                Playlist result = fromJson(json);
                setState(FileState.READ);
                return result;
            } catch (JSONException e) {
                setState(FileState.FAILED);
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Only a loader constructed with a playlist can save.
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            if (!setState(FileState.SAVING)) {
                return;
            }
            String text;
            try {
                // Written to both the file and this field, so timestamp reflects the last save as
                // well as the last open.
                timestamp = System.currentTimeMillis();
                text = toJson(playlist).put("timestamp", timestamp).toString();
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(FileState.SAVED);
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isRunning() {
            return state == FileState.OPENING || state == FileState.SAVING;
        }

        /** Opened and not read yet. */
        public boolean isPending() {
            return state == FileState.OPEN;
        }

        /** A cancel, set from another thread, is kept. */
        private synchronized boolean setState(FileState next) {
            if (state == FileState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * With org.json, put with a null value removes the key, so a null id, name or tag field is
         * simply absent and reads back as null through optString.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id).put("name", p.name).put("folder", p.folder);
            o.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name());
            // The cursor is saved as is; fromJson passes it through setCurrentIndex, so a stale
            // index reads back as -1.
            o.put("currentIndex", p.currentIndex);
            o.put("files", array(p.files)).put("titles", array(p.titles));
            o.put("descriptions", array(p.descriptions)).put("trackTypes", array(p.trackTypes));
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("type", item.type.name()));
            }
            return o.put("tracks", tracks);
        }

        /**
         * uri, type, shuffleMode and repeatMode are required; the other fields fall back to
         * defaults, with folder defaulting to ASSET_FOLDER.
         */
        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> list = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", ""),
                        t.optString("description", ""), AudioItem.TrackType.valueOf(t.getString("type")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                list.add(item);
            }
            Playlist p = new Playlist(o.optString("id", null), o.optString("name", null), list);
            p.folder = o.optString("folder", ASSET_FOLDER);
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.setCurrentIndex(o.optInt("currentIndex", -1));
            // A null array was saved as JSON null, for which optJSONArray gives null, so null
            // arrays survive the round trip.
            p.files = strings(o.optJSONArray("files"));
            p.titles = strings(o.optJSONArray("titles"));
            p.descriptions = strings(o.optJSONArray("descriptions"));
            p.trackTypes = strings(o.optJSONArray("trackTypes"));
            return p;
        }

        /**
         * Returns JSONObject.NULL instead of a Java null so the key is written and reads back as
         * null.
         */
        private static Object array(String[] values) {
            if (values == null) {
                return JSONObject.NULL;
            }
            JSONArray a = new JSONArray();
            for (String v : values) {
                a.put(v);
            }
            return a;
        }

        /**
         * getString converts non-string entries to text, so each entry comes back as a String.
         */
        private static String[] strings(JSONArray a) throws JSONException {
            if (a == null) {
                return null;
            }
            String[] values = new String[a.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = a.getString(i);
            }
            return values;
        }
    }
}
