/*
 * Runs one test instance per screen name. setUp builds a ScreenHost and opens the screen with four
 * rows in the order asset, asset, remote file, live stream, so rows 0 to 3 in select calls refer
 * to those tracks. Each test fires menu items and then polls with host.await, because results
 * appear only after the host runs the services that were started and the local server answers.
 * tearDown closes the host so the server, proxy properties and broadcast manager don't carry over
 * to the next screen.
 */
package com.ObviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The row context menu's and options menu's jobs, on every screen that the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenMenuTest {
    /**
     * The screen class name without its package; ScreenHost uses it to load the class and to name
     * the saved playlist file.
     */
    private final String name;
    private ScreenHost host;
    private AndromoActivity screen;

    public ScreenMenuTest(String name) {
        this.name = name;
    }

    /**
     * Each run is labelled with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return ScreenHost.screens();
    }

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost(name);
        screen = ScreenHost.openScreen(host).get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The row goes in as the item id and the group as the group id. The main looper is drained
     * afterwards so that posted work such as dialogs, toasts and service starts happens before the
     * caller checks.
     */
    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view's text in the dialog on show, or null while none shows. */
    private String shown(int id) {
        // The latest dialog may be one that has already closed, so this returns null until a
        // showing dialog contains the view; that lets await poll on it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
                ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    /**
     * Builds an ID3v2.3 text frame: a 4-byte id, a 4-byte size whose value is the text length plus
     * one for the encoding byte, 2 flag bytes, then a zero encoding byte and the text. Only the
     * size's last byte is set, so the text must stay under 255 bytes; "1999" gives a size of 5 and
     * a frame of 15 bytes.
     */
    private static byte[] frame(String id, String text) {
        byte[] bytes = text.getBytes();
        int size = bytes.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(), 0, 4);
        out.write(new byte[]{0, 0, 0, (byte) size, 0, 0, 0}, 0, 7);
        out.write(bytes, 0, bytes.length);
        return out.toByteArray();
    }

    /** An ID3v2.3 tag with artist, album and year, then a frame of audio. */
    private static byte[] taggedFile(String artist, String album, String year) {
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        for (byte[] f : new byte[][]{frame("TPE1", artist), frame("TALB", album), frame("TYER", year)}) {
            tag.write(f, 0, f.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is "ID3", version 3.0, no flags, and a size with only its last byte set, so
        // the frames must total under 128 bytes. "Remote artist", "Remote album" and "1999" give
        // 24 + 23 + 15 = 62.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) tag.size()}, 0, 10);
        out.write(tag.toByteArray(), 0, tag.size());
        // Four bytes beginning with an MPEG audio frame sync follow the tag.
        out.write(new byte[]{(byte) 0xff, (byte) 0xfb, 0, 0}, 0, 4);
        return out.toByteArray();
    }

    @Test
    public void trackInfoShowsTagsStreamStatisticsOrFails() throws Exception {
        // The progress dialog with no track to fetch (as when it comes back after a restart) goes, with a toast.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // The screen opens its own descriptor for the asset: an asset is known by its offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = screen.getAssets().openFd("audio/track1.mp3");
        // The descriptor transform turns any asset descriptor into "asset@" plus its offset, so
        // the screen's own descriptor for track1.mp3 matches this metadata entry.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + fd.getStartOffset()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset artist");
        fd.close();
        select(6, 0);
        host.await(() -> "Asset artist".equals(shown(R.id.artist_text)));

        // Robolectric prepares a managed dialog only when it creates it; Android does at each show.
        screen.removeDialog(2);
        // The remote row's body is a tagged file, so the artist, album and year have to come from
        // its ID3 tag.
        host.pages.put("/remote.mp3", taggedFile("Remote artist", "Remote album", "1999"));
        select(6, 2);
        host.await(() -> "Remote artist".equals(shown(R.id.artist_text)));
        assertEquals("Remote album", shown(R.id.album_text));
        assertEquals("1999", shown(R.id.year_text));

        screen.removeDialog(2);
        // The page fetched for the live stream on row 3; the dialog must show a field containing
        // "128" and a title that keeps the comma inside the last field.
        host.pages.put("/7.html", "<html><body>5,1,9,100,4,128,Song, with comma</body></html>".getBytes("UTF-8"));
        select(6, 3);
        host.await(() -> shown(R.id.shoutcast_text) != null && shown(R.id.shoutcast_text).contains("128"));
        assertTrue(shown(R.id.title_text).endsWith("Song, with comma"));

        // Cancelling the progress dialog cancels the fetch: no track info comes up after it.
        screen.removeDialog(2);
        // This path now sends half its body, then the rest two seconds later, which leaves time to
        // cancel mid-fetch.
        host.slow.add("/remote.mp3");
        select(6, 2);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        // Waiting past the two-second delay gives an uncancelled fetch time to finish; await with
        // a condition that is always true then runs the host once, so any late result would get
        // posted.
        Thread.sleep(2500);
        host.await(() -> true);
        // The latest dialog is still the cancelled progress dialog, so no track-info dialog
        // appeared after it.
        assertTrue(ShadowDialog.getLatestDialog() == progress && !progress.isShowing());
    }

    @Test
    public void setsRingtoneAndAlarmButNotALiveStream() {
        // Both permissions and mounted external storage are set before the set actions run.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<String> actions = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Counts ACTION_RINGTONE_SET broadcasts on the local broadcast manager; two are expected,
        // one for each set below.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        select(1, 0);
        select(3, 1);
        host.await(() -> actions.size() == 2);
        // The selection on row 0 must end as the ringtone and the one on row 1 as the alarm.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE).getPath().endsWith("track1.mp3"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM).getPath().endsWith("track2.mp3"));
        // Row 3 is the live stream: the only expected result is a toast.
        select(2, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesARowOrTheCurrentTrack() {
        select(4, 2);
        Intent row = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, row.getAction());
        // Sharing row 2 puts that row's title, "Remote", in the text.
        assertTrue(row.getStringExtra(Intent.EXTRA_TEXT).contains("Remote"));
        select(15, 1);
        host.await(() -> host.service(AudioService.class).isPlaying());
        // The options-menu share uses the playing track, row 1's "Asset two", not the row shared
        // before.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Asset two"));
    }

    private String rowState(int row) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // View holders exist only for laid-out positions, so the list is measured and laid out
        // before the lookup.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_cache_state))
                .getText().toString();
    }

    @Test
    public void downloadsPlaysCancelsDeletesAndResets() {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final AudioService player = host.service(AudioService.class);
        final String uri = host.base + "/remote.mp3";
        // A 4000-byte body, so the cached file's length shows that the whole download arrived.
        host.pages.put("/remote.mp3", new byte[4000]);
        select(11, 2);
        host.await(() -> player.isPlaying() && player.getCurrentItem().uri.equals(uri));
        assertEquals(4000, new File(cache.getFilePath(uri)).length());
        // The downloaded copy plays, not the web file.
        assertFalse(player.isStreaming());
        assertEquals(screen.getString(R.string.cache_state_downloaded), rowState(2));

        // The shadow player reports every track as 60 s long, so 30 s is a valid mid-track
        // position before the reset to 0.
        player.seekTo(30000);
        select(18, 2);
        assertEquals(0, player.getCurrentPosition());

        final File file = new File(cache.getFilePath(uri));
        select(19, 2);
        // After the delete, both the file and the cache state have to settle before a new download
        // starts.
        host.await(() -> !file.exists() && cache.getCacheItem(uri).state == CacheItem.CacheState.READY);

        select(12, 2);
        host.await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        final File again = new File(cache.getFilePath(uri));
        assertEquals(4000, again.length());

        select(19, 2);
        host.await(() -> !again.exists());
        // The slow body keeps the download in DOWNLOADING for about two seconds, long enough for
        // the cancel on row 2 to land mid-transfer.
        host.slow.add("/remote.mp3");
        select(12, 2);
        host.await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        select(13, 2);
        host.await(() -> cache.getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADING);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }
}
