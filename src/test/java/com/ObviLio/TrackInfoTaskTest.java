/*
 * Checks the tasks that fetch track information in the background: stream statistics from a
 * SHOUTcast-style page, ID3v2 tags from a remote file, tags from an asset through the metadata
 * retriever, and cancellation. A local HttpServer on a free port serves the pages for each test.
 * Every callback result is appended in order to one list, and await drives the main looper until a
 * task finishes, so the list can be checked right after.
 */
package com.ObviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String base;
    /**
     * Holds each callback in arrival order: StreamMetadata objects, "url code" error strings, and
     * "artist|album|year" strings or null for missing tags.
     */
    private final List<Object> calls = new ArrayList<>();

    private final MetadataFetchTask.AudioTaskCallback streamCallback =
            new MetadataFetchTask.AudioTaskCallback() {
                @Override
                public void onMetadata(StreamMetadata md) {
                    calls.add(md);
                }

                @Override
                public void onError(String url, int code) {
                    calls.add(url + " " + code);
                }
            };

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info == null ? null
                    : info.artist + "|" + info.album + "|" + info.year);
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and base records it for the urls built in the
        // tests.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Serves body at path; a SHOUTcast server shows its pages to browsers only. */
    private void serve(String path, final byte[] body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String agent = exchange.getRequestHeaders().getFirst("User-Agent");
                // Any agent not starting with "Mozilla/" gets a single zero byte instead of the
                // page, so a task only sees the real body if it sends a browser-like User-Agent.
                byte[] out = agent != null && agent.startsWith("Mozilla/") ? body : new byte[1];
                exchange.sendResponseHeaders(200, out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            }
        });
    }

    /** Waits (idling the main looper, where results arrive) until the task has finished. */
    private void await(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Gives up after 10 seconds. The final assert then fails instead of the test hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED
                && System.currentTimeMillis() < deadline) {
            // onPostExecute runs on the main looper, so idling it between polls is what delivers
            // results and lets the status reach FINISHED.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private void fetchStream(String url) throws InterruptedException {
        MetadataFetchTask task = new MetadataFetchTask(streamCallback);
        task.execute(url);
        await(task);
    }

    @Test
    public void streamStatisticsAreReadFromTheServersStatisticsPage() throws Exception {
        // The first six comma-separated fields are numbers, and everything after the sixth comma,
        // commas included, is the title.
        serve("/7.html", "<html><body>12,1,30,100,9,128,Artist - Song, Part 1, Live</body></html>"
                .getBytes("UTF-8"));
        // The task is given the stream url, yet only /7.html is served, so the statistics are read
        // from that page at the server's root.
        fetchStream(base + "/;stream.mp3");
        assertEquals(1, calls.size());
        StreamMetadata md = (StreamMetadata) calls.get(0);
        assertEquals(12, md.currentListeners);
        assertEquals(1, md.status);
        assertEquals(30, md.peakListeners);
        assertEquals(100, md.maxListeners);
        assertEquals(9, md.uniqueListeners);
        assertEquals(128, md.bitrate);
        assertEquals("Artist - Song, Part 1, Live", md.getStreamTitle());
    }

    /**
     * Each failure reports two calls: an error with its code, then the shared empty metadata
     * instance. A page that is not a statistics page gives -3, and a removed page, which the
     * server answers with 404, gives -1.
     */
    @Test
    public void streamFailuresReportTheirCodeThenEmpty() throws Exception {
        String url = base + "/live";
        serve("/7.html", "<html><body>Not a SHOUTcast server</body></html>".getBytes("UTF-8"));
        fetchStream(url);
        // Removing the context makes the second fetch meet a missing page on the same server.
        server.removeContext("/7.html");
        fetchStream(url);
        assertEquals(4, calls.size());
        assertEquals(url + " -3", calls.get(0));
        assertSame(StreamMetadata.empty(), calls.get(1));
        assertEquals(url + " -1", calls.get(2));
        assertSame(StreamMetadata.empty(), calls.get(3));
    }

    /**
     * Builds an ID3v2 text frame: a 4-byte id, a size of 7 bits per byte, two zero flag bytes, the
     * encoding byte and then the text. The size counts the encoding byte. A 200-byte text, for
     * example, gives 201, written as 0, 0, 1, 73 (201 >> 7 = 1, 201 & 0x7f = 73).
     */
    private static byte[] frame(String id, int encoding, byte[] text) {
        int size = text.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(), 0, 4);
        out.write(new byte[]{(byte) (size >> 21 & 0x7f), (byte) (size >> 14 & 0x7f),
                (byte) (size >> 7 & 0x7f), (byte) (size & 0x7f), 0, 0}, 0, 6);
        out.write(encoding);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** An ID3v2 tag (frames, 20 bytes of padding), then bytes that are not a tag. */
    private static byte[] file(int version, byte[]... frames) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            tag.write(f, 0, f.length);
        }
        // The 20 zero bytes after the frames are padding, which a reader must treat as the end of
        // the frames.
        tag.write(new byte[20], 0, 20);
        int size = tag.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is "ID3", the major version, revision 0, flags 0, then the tag size as 7-bit
        // bytes. Only the last two size bytes are filled, which holds these small tags.
        out.write(new byte[]{'I', 'D', '3', (byte) version, 0, 0, 0, 0, (byte) (size >> 7),
                (byte) (size & 0x7f)}, 0, 10);
        out.write(tag.toByteArray(), 0, size);
        // These bytes follow the tag. If a reader ran past the tag size, the TPE1 letters would
        // show up as a frame.
        out.write(new byte[]{(byte) 0xff, (byte) 0xfb, 'T', 'P', 'E', '1'}, 0, 6);
        return out.toByteArray();
    }

    private void fetchTags(String url) throws InterruptedException {
        HtmlFetchTask task = new HtmlFetchTask(tagCallback);
        task.execute(new String[]{url});
        await(task);
    }

    @Test
    public void remoteFileTagsAreReadFromItsId3v2Tag() throws Exception {
        // v2.3: plain sizes (here below 128, so the same as syncsafe), ISO-8859-1 and UTF-16.
        byte[] utf16 = "Bj\u00f6rk\0".getBytes("UTF-16");
        // In v2.3 frame sizes are plain integers, but below 128 they match the 7-bit form, so
        // these frames read the same either way. The UTF-16 artist carries a byte-order mark and a
        // trailing NUL, neither of which may reach the result.
        serve("/a.mp3", file(3, frame("TPE1", 1, utf16),
                frame("TALB", 0, "Debut".getBytes("ISO-8859-1")),
                frame("TYER", 0, "1993".getBytes("ISO-8859-1"))));
        // v2.4: a syncsafe frame size above 127, UTF-8 and a full recording time.
        byte[] longAlbum = new byte[200];
        // 200 bytes makes the v2.4 album size 201, which is above 127, so it reads correctly only
        // if the size is decoded 7 bits per byte.
        java.util.Arrays.fill(longAlbum, (byte) 'x');
        serve("/b.mp3", file(4, frame("TALB", 3, longAlbum),
                frame("TPE1", 3, "Sigur\u00f0".getBytes("UTF-8")),
                frame("TDRC", 3, "2005-09-12T10:00:00".getBytes("UTF-8"))));
        fetchTags(base + "/a.mp3");
        fetchTags(base + "/b.mp3");
        // A path with no context gets a 404 from the server, and the callback gets null.
        fetchTags(base + "/missing.mp3");
        assertEquals("Bj\u00f6rk|Debut|1993", calls.get(0));
        // The year is the first four characters of the v2.4 TDRC recording time.
        assertEquals("Sigur\u00f0|" + new String(longAlbum, "UTF-8") + "|2005", calls.get(1));
        assertNull(calls.get(2));
        assertEquals(3, calls.size());
    }

    @Test
    public void assetTagsComeFromTheMetadataRetriever() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("audio/track1.mp3");
        // The shadow retriever finds metadata by data source, so the source is made from the same
        // descriptor, offset and length that the task is given.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        AssetInfoTask task = new AssetInfoTask(tagCallback);
        task.execute(fd);
        await(task);
        assertEquals(1, calls.size());
        assertEquals("Artist|Album|2001", calls.get(0));
    }

    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        serve("/7.html", "<html><body>1,1,1,1,1,1,Song</body></html>".getBytes("UTF-8"));
        // The task is started and cancelled at once. It still reaches FINISHED, yet neither
        // callback is called, so the list stays empty.
        TrackInfoTask task = new MetadataFetchTask(streamCallback);
        task.execute(new String[]{base + "/"});
        task.cancel(true);
        await(task);
        assertTrue(calls.isEmpty());
    }
}
