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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio456770Test {
    private ScreenHost host;
    private ActivityController<Audio456770> controller;
    private Audio456770 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        controller = ScreenHost.openScreen(host);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private int rows() {
        return ScreenHost.rows(screen);
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        assertEquals(screen.getString(R.string.Audio456770_activity_title), screen.getSupportActionBar().getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Remote", ((AudioItem) adapter.getItem(2)).title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
    private AudioService service() {
        return host.service(AudioService.class);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runStarted();
    }

    private void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.runStarted();
    }

    private void rowMenu(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.runStarted();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void awaitPlaying(String uri) {
        host.await(() -> service().isPlaying() && (uri == null || uri.equals(service().getCurrentItem().uri)));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        awaitPlaying("track2.mp3");
        assertEquals("Asset two", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void pauseResumeAndStopFromButtonsRowMenuAndOptions() {
        click(R.id.play);
        awaitPlaying("track1.mp3");
        click(R.id.pause);
        host.await(() -> service().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        awaitPlaying("track1.mp3");
        int row = service().getPlaylist().getCurrentIndex();
        rowMenu(16, row);
        host.await(() -> service().isPaused());
        rowMenu(15, row);
        awaitPlaying("track1.mp3");
        rowMenu(17, row);
        host.await(() -> service().isStopped());
        click(R.id.play);
        awaitPlaying("track1.mp3");
        option(R.id.stop);
        host.await(() -> service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void nextAndPreviousGoThroughTheService() {
        screen.onPlaylistItemClick(1);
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
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.await(() -> service().getCurrentPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndObeyed() {
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.ObviLio.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        option(R.id.shuffle_mode_off);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.ObviLio.AudioActivity", 0).getString("REPEAT_MODE", ""));
        int last = service().getPlaylist().size() - 1;
        screen.onPlaylistItemClick(last);
        awaitPlaying(service().getPlaylist().getItemUri(last));
        // The last track plays to its end; under ALL_TRACKS the first one follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        awaitPlaying(service().getPlaylist().getItemUri(0));
    }

    @Test
    public void refreshExpandsTheFeedAndSwapsInTheNewList() throws Exception {
        host.pages.put("/podcast/feed.rss", ("<rss><channel><item><title>Ep 1</title><enclosure url=\""
                + host.base + "/ep1.mp3\"/></item><item><title>Ep 2</title><enclosure url=\""
                + host.base + "/ep2.mp3\"/></item></channel></rss>").getBytes("UTF-8"));
        int shipped = screen.getResources().getStringArray(R.array.Audio456770_track_files).length;
        option(R.id.refresh);
        // The shipped tracks, with the feed's entry replaced by its two episodes.
        host.await(() -> rows() == shipped + 1);
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Ep 2", ((AudioItem) adapter.getItem(shipped)).title);
        assertTrue(service().getPlaylist().hasSameOrder(Audio456770_PlaylistManager.getLastPlaylist()));
        host.await(() -> Audio456770_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.open(screen, "Audio456770_playlist.json");
        assertEquals(shipped + 1, saved.read(screen).size());
    }

    @Test
    public void upGoesToTheLauncherAndTheListPositionIsKept() {
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
        controller.pause();
        assertTrue(screen.getPreferences(0).contains("listIndex"));
    }
}
