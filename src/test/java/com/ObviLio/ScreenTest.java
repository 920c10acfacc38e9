/*
 * Runs each launcher-listed screen through its jobs in Robolectric: opening, tapping rows, the
 * transport buttons, the seek bar, shuffle and repeat, feed refresh and the up button. The
 * parameter list comes from ScreenHost.screens(), so every test method runs once for each screen
 * name. Before each test a ScreenHost is built for that name and opens the screen; after it, the
 * host is closed. Service state is read through host.service, and because playback settles
 * asynchronously, checks on it go through host.await rather than a direct assert.
 */
package com.ObviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** Each job of a screen, on every screen that the launcher lists. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The screen's name for this run, taken from the parameter list; it also prefixes the resource
     * names looked up for the screen, such as its title string, track-file array and playlist
     * file.
     */
    private final String name;
    private ScreenHost host;
    /**
     * Kept alongside the activity so tests can drive lifecycle steps such as pause, stop and
     * restart on the same screen.
     */
    private ActivityController<? extends AndromoActivity> controller;
    private AndromoActivity screen;

    public ScreenTest(String name) {
        this.name = name;
    }

    /**
     * The "{0}" pattern labels each run with the screen name, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        return ScreenHost.screens();
    }

    @Before
    public void setUp() throws Exception {
        // A fresh host for every test, so no service or prepared page carries over from one test
        // to the next.
        host = new ScreenHost(name);
        controller = ScreenHost.openScreen(host);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so each host is closed before the next one
        // is built.
        host.close();
    }

    private int rows() {
        return ScreenHost.rows(screen);
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        // The expected title is looked up by name as "<name>_activity_title", so a screen without
        // that string resolves to id 0 and getString fails.
        assertEquals(screen.getString(resource(name + "_activity_title", "string")), screen.getSupportActionBar().getTitle());
        // The third row (position 2) is the remote track, which nextAndPreviousGoThroughTheService
        // reaches by pressing next from position 1.
        assertEquals("Remote", rowTitle(2));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // Stopped again before its services connect (a quick turn), a screen keeps no binding.
        controller.pause().stop().restart().stop();
        // If the stop did not undo a bind made while starting, a connection would be left here,
        // and this check would catch it.
        assertTrue(shadowOf(screen.getApplication()).getBoundServiceConnections().isEmpty());
    }

    /**
     * Returns 0 when no resource of that name and kind exists, which later lookups then fail on.
     */
    private int resource(String resource, String kind) {
        return screen.getResources().getIdentifier(resource, kind, screen.getPackageName());
    }

    /**
     * The list is measured and laid out before each lookup because, until a layout pass, no view
     * holders are bound and findViewHolderForAdapterPosition returns null. Only rows that fit in
     * the 2000-pixel height get a holder. A position outside them yields null here, and the
     * dereference throws.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Clicks, option picks and row-menu picks all end with host.runStarted(), so each action the
     * tests take passes through the same step before any await.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runStarted();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.runStarted();
    }

    /**
     * The row menu is reached through onContextItemSelected. The group id picks the command and
     * the item id carries the row index. As the next test shows, group 16 is expected to pause, 15
     * to resume and 17 to stop.
     */
    private void rowMenu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.runStarted();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * A null uri accepts any track, so the wait ends as soon as anything plays. Otherwise the
     * current item's uri must match too, which rules out a track left over from earlier.
     */
    private void awaitPlaying(String uri) {
        host.await(() -> service().isPlaying() && (uri == null || uri.equals(service().getCurrentItem().uri)));
    }

    /**
     * Tapping the second row (position 1) should play track2.mp3. The controls then swap play for
     * pause and take their length from it: 60000 ms shows as "1:00" and sets the seek bar's
     * maximum.
     */
    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        row(1).performClick();
        awaitPlaying("track2.mp3");
        assertEquals("Asset two", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    /**
     * Each way of pausing, resuming and stopping is used in turn, and the test waits for the
     * service state after every step so that the steps cannot overlap.
     */
    @Test
    public void pauseResumeAndStopFromButtonsRowMenuAndOptions() {
        click(R.id.play);
        awaitPlaying("track1.mp3");
        click(R.id.pause);
        host.await(() -> service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        awaitPlaying("track1.mp3");
        // The row menu acts on the service's current index rather than a fixed position, so the
        // command targets the row that is actually playing.
        int row = service().getPlaylist().getCurrentIndex();
        rowMenu(16, row);
        host.await(() -> service().isPaused());
        rowMenu(15, row);
        awaitPlaying("track1.mp3");
        rowMenu(17, row);
        host.await(() -> service().isStopped());
        click(R.id.play);
        awaitPlaying("track1.mp3");
        // After a stop through the options menu, the elapsed time shows "0:00".
        option(R.id.stop);
        host.await(() -> service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * Next from track2 (position 1) goes to the remote track at position 2, served under
     * host.base. Previous then returns to position 1, so both moves go through the service's
     * playlist order.
     */
    @Test
    public void nextAndPreviousGoThroughTheService() {
        row(1).performClick();
        awaitPlaying("track2.mp3");
        click(R.id.next);
        awaitPlaying(host.base + "/remote.mp3");
        click(R.id.prev);
        awaitPlaying("track2.mp3");
        assertTrue(service().getPlaylist().isCurrentIndex(1));
    }

    @Test
    public void theSeekBarSeeks() {
        click(R.id.play);
        awaitPlaying("track1.mp3");
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it. 30000 ms
        // then appears as "0:30" once the service position has reached it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.await(() -> service().getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
    }

    /**
     * Both modes are kept in the "com.ObviLio.AudioActivity" preferences under PLAYLIST_MODE and
     * REPEAT_MODE, and the service applies them.
     */
    @Test
    public void shuffleAndRepeatAreKeptAndObeyed() {
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.ObviLio.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        // The rows show the shuffled order: a tapped row plays the track whose title it shows.
        int shown = 0;
        // The loop has no bound: if no row shows "Asset two", rowTitle eventually gets a null
        // holder and throws instead of looping forever.
        while (!"Asset two".equals(rowTitle(shown))) {
            shown++;
        }
        row(shown).performClick();
        awaitPlaying("track2.mp3");
        // Every row must match the service's item at the same position, so the adapter and the
        // service share one order.
        for (int position = 0; position < rows(); position++) {
            assertEquals(service().getPlaylist().getItem(position).title, rowTitle(position));
        }
        // The indicator click takes repeat to ONE_TRACK first. The option then sets ALL_TRACKS,
        // which is the mode the end-of-list check below relies on.
        option(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.ObviLio.AudioActivity", 0).getString("REPEAT_MODE", ""));
        int last = service().getPlaylist().size() - 1;
        row(last).performClick();
        awaitPlaying(service().getPlaylist().getItemUri(last));
        // The last track plays to its end; under ALL_TRACKS the first one follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        awaitPlaying(service().getPlaylist().getItemUri(0));
    }

    /**
     * The host serves a two-item RSS feed at /podcast/feed.rss, and refresh replaces the shipped
     * feed entry with those items. With three shipped tracks, for example, one entry becomes two,
     * giving 4 rows, with "Ep 2" at index 3.
     */
    @Test
    public void refreshExpandsTheFeedAndSwapsInTheNewList() throws Exception {
        host.pages.put("/podcast/feed.rss", ("<rss><channel><item><title>Ep 1</title><enclosure url=\""
                + host.base + "/ep1.mp3\"/></item><item><title>Ep 2</title><enclosure url=\""
                + host.base + "/ep2.mp3\"/></item></channel></rss>").getBytes("UTF-8"));
        // The shipped count comes from the screen's "<name>_track_files" array, so the expected
        // sizes follow each screen's own list.
        int shipped = screen.getResources().getStringArray(resource(name + "_track_files", "array")).length;
        option(R.id.refresh);
        // The shipped tracks, with the feed's entry replaced by its two episodes.
        host.await(() -> rows() == shipped + 1);
        // Finding "Ep 2" at index shipped, the last row, means the feed entry was the last shipped
        // row and expanded in place.
        assertEquals("Ep 2", rowTitle(shipped));
        // The new list is saved, and the service plays from it.
        host.await(() -> saved() == shipped + 1);
        // The tap waits until the saved file holds the new list as well, so the service plays from
        // the refreshed playlist and reports its full size.
        row(shipped).performClick();
        awaitPlaying(host.base + "/ep2.mp3");
        assertEquals(shipped + 1, service().getPlaylist().size());
    }

    /** The size of the screen's saved playlist; 0 while it can't be read. */
    private int saved() {
        // A new loader reads "<name>_playlist.json" from scratch each time, so every poll sees
        // what is on disk at that moment.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        try {
            saved.open(screen, name + "_playlist.json");
            Playlist playlist = saved.read(screen);
            return playlist != null ? playlist.size() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    @Test
    public void upGoesToTheLauncherAndTheListPositionIsKept() {
        // Home is the action bar's up item. It should start the launcher with CLEAR_TOP and finish
        // this screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
        // The list position is written to the activity's own preferences when the screen pauses,
        // so the key appears only after pause.
        controller.pause();
        assertTrue(screen.getPreferences(0).contains("listIndex"));
    }
}
