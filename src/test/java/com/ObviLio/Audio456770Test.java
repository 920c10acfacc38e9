package com.ObviLio;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio456770Test {
    private ScreenHost host;
    private Audio456770 screen;

    @Before
    public void setUp() throws Exception {
        host = new ScreenHost();
        screen = ScreenHost.openScreen(host);
    }

    @After
    public void tearDown() {
        host.close();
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
