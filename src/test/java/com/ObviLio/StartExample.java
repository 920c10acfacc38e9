/*
 * Walks the start the way a user sees it and prints what appears: the launcher's rows, the opened
 * screen's tracks, then the first track playing with its times. It asserts nothing beyond what the
 * calls themselves require.
 */
package com.ObviLio;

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
        // The "screen" system property picks the screen. Without it, the first name from
        // ScreenHost.screens() is used.
        ScreenHost host = new ScreenHost(System.getProperty("screen", ScreenHost.screens().get(0)[0].toString()));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.launcher_list);
        // The list is laid out so that its rows have view holders. Each launcher row's itemView is
        // itself a TextView, which the cast below relies on.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        System.out.println("Launcher: " + launcher.getTitle());
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            System.out.println("  " + ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText());
        }
        // The screen opened (the first row, or -Dscreen=Audio<id>), with the tracks the host serves.
        AndromoActivity screen = ScreenHost.openScreen(host).get();
        RecyclerView tracks = (RecyclerView) screen.findViewById(R.id.recycler);
        System.out.println("Opened: " + screen.getSupportActionBar().getTitle());
        // Tracks are read from the adapter rather than the views, so rows outside the laid-out
        // area are printed too.
        PlaylistAdapter adapter = (PlaylistAdapter) tracks.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " (" + item.type.name().toLowerCase() + ") " + item.uri);
        }
        tracks.measure(0, 0);
        tracks.layout(0, 0, 1000, 2000);
        // Tapping the first row and waiting until the service plays makes the printed title and
        // times those of a playing track.
        tracks.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.runStarted();
        host.await(() -> host.service(AudioService.class).isPlaying());
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        // Closed only when every step succeeds, since there is no finally.
        host.close();
    }
}
