/*
 * For each manager id, the test loads the class by name, builds it with Robolectric, and calls its
 * onHandleIntent by reflection so each command runs at once on the test thread. A receiver
 * registered for that id's broadcast prefix collects replies; run returns the first action name
 * and status reads STATUS from the last one. The manager's playlist is read and replaced through
 * ScreenHost.managerPlaylist. start and stop must bracket each id, so the shared receiver is
 * registered for one manager at a time.
 */
package com.ObviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Drives each of the 20 playlist managers through its LOAD, SAVE and EXPAND intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String[] IDS = {"Audio456770", "Audio456865", "Audio457378", "Audio458337", "Audio459083",
            "Audio459086", "Audio459097", "Audio459159", "Audio469468", "Audio469746", "Audio469751", "Audio469753",
            "Audio469967", "Audio469972", "Audio469974", "Audio610198", "Audio610210", "Audio610214",
            "Audioplayer_1600683380_cad211c14f", "Audioplayer_1600688773_a881c15967"};
    private static final String EXTRA = "com.ObviLio.PlaylistManager.extra.";
    /**
     * One framework string array supplies files, titles, descriptions and types alike, both when
     * building playlists and in EXPAND.
     */
    private static final int RES = android.R.array.emailAddressTypes;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<Intent>();
    private Class<?> cls;
    private String prefix;
    private IntentService service;
    /**
     * One receiver for all ids; stop unregisters it so the next start does not register it twice.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Test
    public void saveLoadAndExpandGoThroughTheFileAndBroadcasts() throws Exception {
        for (String id : IDS) {
            start(id);
            Playlist saved = playlist(id);
            call("set", saved);
            assertEquals(id, "PLAYLIST_SAVED", run("SAVE", EXTRA + "FILENAME", id + ".json"));
            assertTrue(id, new File(app.getFilesDir(), id + ".json").exists());

            // Cleared so a successful LOAD must put a playlist read from the file in place.
            call("set", (Playlist) null);
            assertEquals(id, "PLAYLIST_LOADED", run("LOAD", EXTRA + "FILENAME", id + ".json"));
            Playlist loaded = call("get");
            assertEquals(id, saved.id, loaded.id);
            assertTrue(id, loaded.hasSameOrder(saved));

            assertEquals(id, "PLAYLIST_EXPANDED", run("EXPAND", EXTRA + "FILES_RES_ID", RES, EXTRA + "TITLES_RES_ID", RES,
                    EXTRA + "DESCRIPTIONS_RES_ID", RES, EXTRA + "TRACK_TYPES_RES_ID", RES));
            Playlist expanded = call("get");
            // EXPAND replaces the loaded playlist with a new object of the same id.
            assertNotSame(id, loaded, expanded);
            assertEquals(id, saved.id, expanded.id);
            // No entry is a feed, so every entry stays as it is.
            assertTrue(id, expanded.hasSameOrder(saved));
            stop();
        }
    }

    @Test
    public void missingStaleAndCancelledEndWithTheirStatus() throws Exception {
        for (String id : IDS) {
            start(id);
            // A missing file ends with PLAYLIST_NOT_LOADED and status NOT_FOUND; a file that is
            // not JSON ends with ERROR_LOADING.
            assertEquals(id, "PLAYLIST_NOT_LOADED", run("LOAD", EXTRA + "FILENAME", "missing.json"));
            assertEquals(id, "NOT_FOUND", status());
            FileOutputStream bad = app.openFileOutput("bad.json", Context.MODE_PRIVATE);
            bad.write("not json".getBytes("UTF-8"));
            bad.close();
            assertEquals(id, "PLAYLIST_NOT_LOADED", run("LOAD", EXTRA + "FILENAME", "bad.json"));
            assertEquals(id, "ERROR_LOADING", status());

            Playlist saved = playlist(id);
            call("set", saved);
            run("SAVE", EXTRA + "FILENAME", id + ".json");
            // The 5 ms sleep makes the saved file older than the 1 ms maximum age passed below, so
            // the load is refused as STALE.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            assertEquals(id, "PLAYLIST_NOT_LOADED", run("LOAD", EXTRA + "FILENAME", id + ".json",
                    EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals(id, "STALE", status());

            run("EXPAND", EXTRA + "FILES_RES_ID", RES, EXTRA + "TITLES_RES_ID", RES,
                    EXTRA + "DESCRIPTIONS_RES_ID", RES, EXTRA + "TRACK_TYPES_RES_ID", RES);
            Playlist expanded = call("get");
            // CANCEL goes through onStartCommand, not onHandleIntent; after it, both EXPAND and
            // LOAD end with ERROR and a cancelled status, and the playlist held is the same object
            // as before.
            service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, cls), 0, 1);
            assertEquals(id, "ERROR", run("EXPAND", EXTRA + "FILES_RES_ID", RES, EXTRA + "TITLES_RES_ID", RES,
                    EXTRA + "DESCRIPTIONS_RES_ID", RES, EXTRA + "TRACK_TYPES_RES_ID", RES));
            assertEquals(id, "CANCELLED_EXPANDING", status());
            assertFalse(id, actions().contains("PLAYLIST_EXPANDED"));
            assertSame(id, expanded, call("get"));
            assertEquals(id, "ERROR", run("LOAD", EXTRA + "FILENAME", id + ".json"));
            assertEquals(id, "CANCELLED_LOADING", status());
            stop();

            // Cancelled before any expansion began: one error, and the status stays cancelled.
            start(id);
            service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, cls), 0, 1);
            run("EXPAND", EXTRA + "FILES_RES_ID", RES, EXTRA + "TITLES_RES_ID", RES,
                    EXTRA + "DESCRIPTIONS_RES_ID", RES, EXTRA + "TRACK_TYPES_RES_ID", RES);
            // Cancelled before expanding, the manager sends a single ERROR and nothing else.
            assertEquals(id, Arrays.asList("ERROR"), actions());
            assertEquals(id, "CANCELLED_EXPANDING", status());
            stop();
        }
    }

    private void start(String id) throws Exception {
        cls = Class.forName("com.ObviLio." + id + "_PlaylistManager");
        prefix = "com.ObviLio." + id + ".PlaylistManager.";
        // Unchecked cast: every manager class is built as an IntentService.
        ServiceController<?> controller = Robolectric.buildService((Class<IntentService>) cls).create();
        service = (IntentService) controller.get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private void stop() {
        // onDestroy is called directly, since the controller is not kept.
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, RES, RES, RES, RES);
        builder.key = id + "/playlist";
        return builder.build();
    }

    /** Runs one intent on the manager and returns the action of the first broadcast it sent. */
    private String run(String action, Object... extras) throws Exception {
        Intent intent = new Intent(prefix + "action." + action, null, app, cls);
        // Extras come as name and value pairs: a Long such as MAX_AGE_MILLISECS is put as a long,
        // an Integer as an int, anything else as a String; an odd count of arguments throws.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra((String) extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        // Cleared first so actions and status see only this command's broadcasts.
        received.clear();
        // Found by reflection because onHandleIntent is protected; invoking it runs the command on
        // this thread instead of the service's worker.
        Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, intent);
        // Delivers local broadcasts posted to the main looper before the reply is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the command broadcast nothing.
        return actions().isEmpty() ? null : actions().get(0);
    }

    private List<String> actions() {
        List<String> list = new ArrayList<String>();
        for (Intent intent : received) {
            // Strips the id's prefix and "broadcast.", leaving names such as PLAYLIST_LOADED.
            list.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        return list;
    }

    private String status() {
        // Reads the last broadcast, so it throws if the command sent none.
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private Playlist call(String kind, Playlist... arg) throws Exception {
        // kind is "get" or "set"; for "set" the single argument, which may be null, becomes the
        // manager's playlist.
        return ScreenHost.managerPlaylist(cls, kind, arg);
    }
}
