/*
 * Exercises Playlist under Robolectric: building from resource arrays and from an expander, moving
 * the cursor under each repeat mode, shuffling, saving and loading through PlaylistLoader, and
 * expanding feed entries fetched over HTTP. The helpers playlistOf and walk build plain playlists
 * and record whole cursor sequences, so one assertion checks many moves. serve starts a loopback
 * server that answers every request the same way; each network test stops it in a finally block.
 */
package com.ObviLio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The Robolectric application; saved and hand-written playlist files go into its private files
     * directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each uri also serves as its own title and description, and every track is typed "file", so
     * build() finds no feed entries and needs no network; item i carries the i-th argument.
     */
    private static Playlist playlistOf(String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "file");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        return expander.addTracks(uris, uris, uris, types).build();
    }

    /**
     * Logs one entry per step: the index after a move that succeeded, or -100 minus the index when
     * advance or previous returns false. A refusal at index 2 is logged as -102 and one at index 0
     * as -100. The reason is used only when walking forward.
     */
    private static List<Integer> walk(Playlist p, int steps, boolean forward, Playlist.AdvanceReason reason) {
        List<Integer> seen = new ArrayList<Integer>();
        for (int i = 0; i < steps; i++) {
            boolean more = forward ? p.advance(reason) : p.previous();
            seen.add(more ? p.getCurrentIndex() : -100 - p.getCurrentIndex());
        }
        return seen;
    }

    @Test
    public void buildsFromTheTrackArrays() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.key = "Audio456770/playlist_1";
        builder.ownerClassName = Audio456770.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Key, owner class and repeat mode are set on the builder before fromResources, so the
        // built playlist carries them, as the later checks on p.id and p.repeatMode show.
        Playlist p = builder.fromResources(context, R.array.Audio456770_track_files, R.array.Audio456770_track_titles,
                R.array.Audio456770_track_descriptions, R.array.Audio456770_track_types).build();
        String[] titles = context.getResources().getStringArray(R.array.Audio456770_track_titles);
        assertEquals(titles.length, p.size());
        assertEquals(titles[1], p.getItem(1).title);
        // Items 0, 2 and 3 must be an asset, a downloadable file with a shareable uri, and a
        // non-downloadable live stream, so the resource arrays have to keep that order.
        assertTrue(p.getItem(0).isAsset());
        assertTrue(p.getItem(2).isDownloadable() && p.getItem(2).hasShareableUri());
        assertTrue(p.getItem(3).type.isLiveStream() && !p.getItem(3).isDownloadable());
        assertEquals("Audio456770/playlist_1", p.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);
        // A freshly built playlist has no current track.
        assertEquals(-1, p.getCurrentIndex());
        assertTrue(Playlist.isExpandable(context, R.array.Audio456770_track_types, R.array.Audio456770_track_files));
        // Values that name no type are taken from the uri: here, assets.
        assertFalse(Playlist.isExpandable(context, android.R.array.emailAddressTypes, android.R.array.emailAddressTypes));
    }

    @Test
    public void cursorMovesByRepeatModeAtBothEnds() {
        // All walks share one playlist, so each one starts where the previous one stopped. The
        // cursor starts at -1, which is why the first forward move lands on 0.
        Playlist p = playlistOf("a", "b", "c");
        Playlist.AdvanceReason ended = Playlist.AdvanceReason.TRACK_ENDED;
        // OFF: stops at the last track, previous stops at the first.
        assertEquals(java.util.Arrays.asList(0, 1, 2, -102), walk(p, 4, true, ended));
        // Starting from 2, previous gives 1 and 0, then is refused at 0, which is logged as -100.
        assertEquals(java.util.Arrays.asList(1, 0, -100), walk(p, 3, false, null));
        // ONE_TRACK: an ended track repeats, a manual next moves on and stops at the end.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Starting from 0, each ended track stays on 0.
        assertEquals(java.util.Arrays.asList(0, 0), walk(p, 2, true, ended));
        // Starting from 0, manual moves reach 1 and 2, then are refused at 2, which is logged as
        // -102.
        assertEquals(java.util.Arrays.asList(1, 2, -102), walk(p, 3, true, Playlist.AdvanceReason.MANUAL));
        // ALL_TRACKS: wraps both ways.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Starting from 1, an ended track wraps to 0 and then moves to 1.
        assertEquals(java.util.Arrays.asList(0, 1), walk(p, 2, true, ended));
        // Starting from 1, previous gives 0, then wraps to the last index, 2.
        assertEquals(java.util.Arrays.asList(0, 2), walk(p, 2, false, null));
        assertTrue(p.isCurrentIndex(2));
        assertFalse(p.isValidIndex(3));
        // An index outside 0..2 clears the cursor to -1 instead of keeping 2.
        p.setCurrentIndex(7);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void shuffleKeepsEveryItemAndTheCurrentTrack() {
        Playlist p = playlistOf("a", "b", "c", "d", "e", "f", "g", "h");
        // A separately built copy that is never shuffled; it serves as the reference order.
        Playlist same = playlistOf("a", "b", "c", "d", "e", "f", "g", "h");
        // Index 3 holds "d", and after the shuffle the current item must still be that track.
        p.setCurrentIndex(3);
        p.shuffle();
        Set<String> uris = new HashSet<String>();
        for (int i = 0; i < p.size(); i++) {
            uris.add(p.getItemUri(i));
        }
        // Eight distinct uris after the shuffle mean no track was dropped or duplicated.
        assertEquals(8, uris.size());
        assertEquals("d", p.getCurrentItem().uri);
        // The test expects isSamePlaylist to ignore order, while hasSameOrder, checked below, does
        // not.
        assertTrue(p.isSamePlaylist(same));
        // A shuffle can land on the original order by chance, so it is retried up to 20 more times
        // before the order is compared.
        for (int i = 0; i < 20 && p.hasSameOrder(same); i++) {
            p.shuffle();
        }
        assertFalse(p.hasSameOrder(same));
        // The item from the unshuffled copy must be found at the same index that its uri "e" has
        // in the shuffled list.
        assertEquals(p.indexOfUri("e"), p.indexOf(same.getItem(4)));
    }

    @Test
    public void saveThenLoadGivesTheSamePlaylistAndTimestamp() throws IOException {
        Playlist p = playlistOf("https://h/a.mp3", "https://h/b.mp3");
        // The artist is set after build, so save must write item fields changed later.
        p.getItem(1).artist = "Kai";
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // A loader made with a playlist is used to save it; an empty loader is used to open and
        // read.
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(p);
        saver.save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test_playlist.json");
        assertFalse(loader.hasFailed());
        // open alone leaves the loader pending with the saved timestamp; read is what builds the
        // playlist.
        assertTrue(loader.isPending());
        assertEquals(saver.timestamp, loader.timestamp);
        Playlist back = loader.read(context);
        assertTrue(back.hasSameOrder(p));
        assertTrue(back.isSamePlaylist(p));
        assertEquals("Kai", back.getItem(1).artist);
        assertEquals(1, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, back.repeatMode);
        assertArrayEquals(p.files, back.files);
    }

    @Test
    public void aBadOrCancelledFileGivesNoPlaylist() throws IOException {
        // A private file holding text that isn't JSON, so open fails and read then returns null.
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("not json".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "bad.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.read(context));

        // A valid file, so the only cause of the null below is the loader being set to CANCELLED
        // before open.
        new Playlist.PlaylistLoader(playlistOf("a")).save(context, "good.json");
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        cancelled.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        cancelled.open(context, "good.json");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.read(context));
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        // A missing file makes open throw FileNotFoundException, yet the loader must still end up
        // failed and not running.
        try {
            missing.open(context, "missing.json");
            throw new AssertionError("a missing file opened");
        } catch (java.io.FileNotFoundException expected) {
        }
        assertTrue(missing.hasFailed());
        assertFalse(missing.isRunning());
    }

    private static HttpServer serve(final int status, final String body) throws IOException {
        // Port 0 lets the system pick a free loopback port, which callers read back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] bytes = body.getBytes("UTF-8");
                // The content length is the body's UTF-8 byte count, written before the body
                // itself.
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    @Test
    public void expandsAFeedEntryIntoItsTracks() throws IOException {
        // Of the three feed items, the middle one has no enclosure and must be skipped, so one
        // asset plus two episodes gives the 3 items expected below.
        HttpServer server = serve(200, "<?xml version=\"1.0\"?><rss><channel><title>Show</title>"
                + "<item><title>Ep 1</title><description>First</description>"
                + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Ep 2</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
                + "</channel></rss>");
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Screen/playlist_1", "Screen");
            // The expander is pending before build and neither pending nor running after it.
            assertTrue(expander.isPending());
            // The parallel arrays are set directly instead of through addTracks; entry 1, of type
            // "feed", is the one that gets expanded.
            expander.files = new String[] {"a.mp3", feed};
            expander.titles = new String[] {"A", "Feed"};
            expander.descriptions = new String[] {"", ""};
            expander.trackTypes = new String[] {"asset", "feed"};
            Playlist p = expander.build();
            assertEquals(3, p.size());
            assertEquals("a.mp3", p.getItem(0).uri);
            assertEquals("Ep 1", p.getItem(1).title);
            assertEquals("First", p.getItem(1).description);
            assertTrue(p.getItem(2).isDownloadable());
            // The enclosure url is kept exactly as written in the feed, with no port added.
            assertEquals("http://127.0.0.1/2.mp3", p.getItem(2).uri);
            assertEquals("Screen/playlist_1", p.id);
            assertFalse(expander.isPending() || expander.isRunning());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFailedOrCancelledExpansionGivesNoPlaylist() throws IOException {
        // A 404 for the feed makes expansion fail, and build returns null instead of a partial
        // playlist.
        HttpServer server = serve(404, "gone");
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            String[] one = {feed};
            assertNull(new Playlist.PlaylistExpander("id", "name").addTracks(one, one, one, new String[] {"feed"}).build());
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "name");
            // Cancelled before any tracks are added: even with only "file" tracks, and so no
            // network, build returns null.
            cancelled.cancel();
            assertNull(cancelled.addTracks(one, one, one, new String[] {"file"}).build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop(0);
        }
    }
}
