package com.ObviLio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as the README runs it: the launcher, and the screen it opens with tracks that a
 * server on 127.0.0.1 serves; prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        ScreenHost host = new ScreenHost();
        host.givePlaylist("track1.mp3", "Asset one", "asset", "track2.mp3", "Asset two", "asset",
                "$/remote.mp3", "Remote file", "file", "$/stream", "Live stream", "stream");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.launcher_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        System.out.println("Launcher: " + launcher.getTitle());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            System.out.println("  " + ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText());
        }
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        final Audio456770 screen = Robolectric.buildActivity(Audio456770.class, opened).setup().get();
        final RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        host.await(() -> tracks.getAdapter() != null && tracks.getAdapter().getItemCount() > 0);
        System.out.println("Opened: " + screen.getSupportActionBar().getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) tracks.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " (" + item.type.name().toLowerCase() + ") " + item.uri);
        }
        screen.onPlaylistItemClick(0);
        host.runStarted();
        host.await(() -> host.service(AudioService.class).isPlaying());
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        host.close();
    }
}
