package com.ObviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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

@RunWith(RobolectricTestRunner.class)
public class Audio456770Test {
    private ScreenHost host;
    private Audio456770 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        host.givePlaylist("track1.mp3", "Asset one", "asset", "track2.mp3", "Asset two", "asset",
                "$/remote.mp3", "Remote", "file", "$/stream", "Radio", "stream");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.launcher_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Audio456770> controller = Robolectric.buildActivity(Audio456770.class, opened).setup();
        screen = controller.get();
        host.await(() -> rows() == 4);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private int rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        assertEquals(screen.getString(R.string.Audio456770_activity_title), screen.getSupportActionBar().getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals("Remote", ((AudioItem) adapter.getItem(2)).title);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.no_track), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
