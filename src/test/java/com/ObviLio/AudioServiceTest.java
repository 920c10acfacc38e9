/*
 * Tests AudioService on Robolectric, where ShadowMediaPlayer decodes every source as a 2000 ms
 * track prepared after 100 ms. The service is reached through its binder, and intents go straight
 * to onStartCommand. send advances the main looper's clock and returns, as one comma-joined
 * string, the broadcasts seen since the last call, with state, text, seek and error broadcasts
 * reduced to their values. The tests check playback controls, repeat modes, a play request waiting
 * for another playlist to load, retrying and skipping failed tracks, and TimeFormatter.
 */
package com.ObviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The one http entry: it makes isStreaming true, and one test makes setting it as a data
     * source throw.
     */
    private static final String REMOTE = "http://127.0.0.1:9/three.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private AudioService service;
    /**
     * Counted by the player create listener, so retries show as extra players.
     */
    private int playersMade;
    /**
     * The most recently created player, used to report an error during playback.
     */
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        // The host's part: every data source decodes as a 2 s track ready after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            playersMade++;
            lastPlayer = shadow;
        });
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.ObviLio.broadcast." + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                // The broadcast prefix is stripped. A state change records the state itself, e.g.
                // "Playing"; now-playing text records "text:" plus the text; a position change
                // records "seek:" plus the position, or -1 if absent; an error records "error:"
                // plus the message; any other broadcast, such as TRACK_CHANGED, records its bare
                // name.
                String a = i.getAction().substring("com.ObviLio.broadcast.".length());
                events.add(a.equals("STATE_CHANGED") ? i.getStringExtra("com.ObviLio.extra.STATE")
                        : a.equals("NOW_PLAYING_TEXT_CHANGED") ? "text:" + i.getStringExtra("com.ObviLio.extra.NOW_PLAYING_TEXT")
                        : a.equals("POSITION_CHANGED") ? "seek:" + i.getIntExtra("com.ObviLio.extra.SEEK_POSITION", -1)
                        : a.equals("ERROR") ? "error:" + i.getStringExtra("com.ObviLio.extra.ERROR_MESSAGE") : a);
            }
        }, filter);
        AudioService s = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent("com.ObviLio.audio.action.START", null, app, AudioService.class);
        // The binder's reference is the service the tests call.
        service = (AudioService) ((ServiceBinder) s.onBind(bind)).serviceRef.get();
    }

    /**
     * Track i gets title "T" plus i, e.g. T0, T1, T2, which the text: events show; description and
     * type arrays are empty.
     */
    private static Playlist playlist(String id, Playlist.RepeatMode repeat, String... files) {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "T" + i;
        }
        Playlist p = new Playlist.PlaylistExpander(id, id).addTracks(files, titles, new String[0], new String[0]).build();
        p.repeatMode = repeat;
        return p;
    }

    private Intent intent(String action) {
        return new Intent(action, null, app, AudioService.class);
    }

    /** Sends the intent, lets the clock run ms, and returns the broadcasts since the last call. */
    private String send(Intent intent, long ms) {
        if (intent != null) {
            service.onStartCommand(intent, 0, 1);
        }
        // Runs every main-looper task due within ms of the fake clock, so 150 ms covers the 100 ms
        // prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        String seen = String.join(",", events);
        events.clear();
        return seen;
    }

    private String play(int index) {
        return send(intent(service.getPlayAction()).putExtra("com.ObviLio.extra.TRACK_INDEX", index), 150);
    }

    @Test
    public void playsPausesResumesMovesSeeksAndStops() {
        service.setPlaylist(playlist("p", Playlist.RepeatMode.OFF, "track1.mp3", "track2.mp3", REMOTE));
        // A fresh start broadcasts the track change, Preparing, the title, and Playing once
        // prepared.
        assertEquals("TRACK_CHANGED,Preparing,text:T0,Playing", play(0));
        assertTrue(service.isPlaying());
        assertEquals(2000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals("Paused", send(intent(service.getPauseAction()), 500));
        int at = service.getCurrentPosition();
        // Resuming needs no prepare, so no time passes and the position stays where pause left it.
        assertEquals("Playing", send(intent(service.getPlayAction()), 0));
        assertEquals(at, service.getCurrentPosition());
        assertEquals("TRACK_CHANGED,Preparing,text:T1,Playing", send(intent(service.getNextAction()), 150));
        assertEquals("TRACK_CHANGED,Preparing,text:T2,Playing", send(intent(service.getNextAction()), 150));
        assertTrue(service.isStreaming());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        // Next on the last track with repeat OFF broadcasts nothing and keeps index 2.
        assertEquals("", send(intent(service.getNextAction()), 0));
        assertEquals("TRACK_CHANGED,Preparing,text:T1,Playing", send(intent(service.getPrevAction()), 150));
        service.seekTo(1500);
        assertEquals("seek:1500", send(null, 0));
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("Stopped,text:", send(intent(service.getStopAction()), 0));
        assertFalse(service.hasTrack());
        // With no track, position reads -1 and the now-playing text is empty.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Playlist p = playlist("p", Playlist.RepeatMode.OFF, "track1.mp3", "track2.mp3");
        service.setPlaylist(p);
        play(0);
        // 4200 ms covers both 2000 ms tracks: T0 ends, T1 is prepared and plays, then the last
        // track ends with repeat OFF, so playback stops with the index left at 1.
        assertEquals("TRACK_CHANGED,Preparing,text:T1,Playing,Stopped,text:", send(null, 4200));
        assertEquals(1, p.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // With ONE_TRACK, after 2100 ms the same item is prepared and played again.
        assertEquals("TRACK_CHANGED,Preparing,text:T1,Playing", send(null, 2100));
        assertSame(p.getItem(1), service.getCurrentItem());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps to index 0.
        assertEquals("TRACK_CHANGED,Preparing,text:T0,Playing", send(null, 2100));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsLoad() {
        service.setPlaylist(playlist("a", Playlist.RepeatMode.OFF, "track1.mp3"));
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent request = intent("com.ObviLio.audio.action.PLAY").putExtra("com.ObviLio.extra.TRACK_INDEX", 0)
                .putExtra("com.ObviLio.extra.PLAYLIST_ID", "b").putExtra("com.ObviLio.extra.TITLE", "T1")
                .putExtra("com.ObviLio.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, RequestCodes.next(), load, PendingIntent.FLAG_IMMUTABLE));
        // The request names playlist b while a is loaded, so nothing plays; the service sends the
        // load intent instead, which appears as a started service.
        assertEquals("", send(request, 150));
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());

        // A playlist whose id is not the requested b does not satisfy the waiting request.
        AudioService.onPlaylistLoaded(playlist("c", Playlist.RepeatMode.OFF, "track1.mp3"));
        assertEquals("", send(null, 150));
        Playlist b = playlist("b", Playlist.RepeatMode.OFF, "track1.mp3", "track2.mp3");
        AudioService.onPlaylistLoaded(b);
        assertEquals("TRACK_CHANGED,Preparing,text:T1,Playing", send(null, 150));
        assertSame(b, service.getPlaylist());
        // Playback resumes at index 1, the track titled T1 as the request's TITLE gave, not at its
        // TRACK_INDEX of 0.
        assertEquals(1, b.getCurrentIndex());
    }

    @Test
    public void failedTracksAreRetriedThenReportedAndSkipped() {
        // The first track since the start fails: the service still stops and says so.
        service.setPlaylist(playlist("f", Playlist.RepeatMode.OFF, "missing.mp3"));
        assertEquals("error:Unable to play T0,Stopped,text:", play(0));
        // The service stops itself after that failure.
        assertTrue(shadowOf(service).isStoppedBySelf());
        playersMade = 0;

        // Setting this URI as a data source now throws, so the REMOTE track fails as well as the
        // missing file.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("refused"));
        service.setPlaylist(playlist("p", Playlist.RepeatMode.OFF, "missing.mp3", REMOTE, "track1.mp3"));
        assertEquals("error:Unable to play T0,error:Unable to play T1,TRACK_CHANGED,Preparing,text:T2,Playing", play(0));
        // Three players for each of the two failing tracks and one for the track that plays: 3 + 3
        // + 1 = 7.
        assertEquals(3 + 3 + 1, playersMade);
        // A track that starts playing resets the retry count.
        assertEquals(0, service.retryCount);

        // An error the player reports while playing retries the track.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("TRACK_CHANGED,Preparing,text:T2,Playing", send(null, 150));
        assertEquals(1, service.retryCount);

        // A playlist of failing tracks stops after one round instead of wrapping for ever.
        service.setPlaylist(playlist("q", Playlist.RepeatMode.ALL_TRACKS, "missing.mp3", REMOTE));
        // Cleared so the retry counted above does not carry into this round.
        service.retryCount = 0;
        assertEquals("error:Unable to play T0,error:Unable to play T1,Stopped,text:", play(0));
        assertTrue(service.isStopped());
    }

    @Test
    public void formatsPlaybackTimes() {
        // A negative time shows as 0:00; 61999 ms truncates to 61 s, i.e. 1:01; hours appear only
        // from 3600000 ms on; 36061000 ms is 10 h 1 min 1 s.
        assertEquals("0:00", TimeFormatter.format(-5));
        assertEquals("1:01", TimeFormatter.format(61999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:01:01", TimeFormatter.format(36061000));
    }
}
