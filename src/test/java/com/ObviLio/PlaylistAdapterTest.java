/*
 * Builds the Audio456770 playlist from resources, marks index 1 as current, binds it through
 * PlaylistAdapter into a RecyclerView, and checks row titles, which row is drawn as current, and
 * that a tap and a long press reach the two listeners with the row's position.
 */
package com.ObviLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void bindsTheTracksMarksTheCurrentOneAndForwardsTapsAndContextMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistBuilder(activity).fromResources(activity,
                R.array.Audio456770_track_files, R.array.Audio456770_track_titles,
                R.array.Audio456770_track_descriptions, R.array.Audio456770_track_types).build();
        // Index 1 is the row that must be shown bold with its now-playing marker visible.
        playlist.setCurrentIndex(1);
        final List<String> calls = new ArrayList<String>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onPlaylistItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateRowContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_audio456770);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        // All five resource tracks are bound at once; the fourth row's title is "Live stream".
        assertEquals(5, list.getChildCount());
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        assertEquals("Track 1", text(first, R.id.row_title));
        assertEquals("Live stream", text(list.getChildAt(3), R.id.row_title));
        assertFalse(bold(first));
        // Rows that are not current keep the marker INVISIBLE, still taking its space.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_now_playing).getVisibility());
        assertTrue(bold(second));
        assertEquals(View.VISIBLE, second.findViewById(R.id.row_now_playing).getVisibility());

        second.performClick();
        // A long press opens the row's context menu, which the adapter forwards with the same
        // position.
        second.performLongClick();
        assertEquals("[click 1, menu 1]", calls.toString());
    }

    private static boolean bold(View row) {
        Typeface typeface = ((TextView) row.findViewById(R.id.row_title)).getTypeface();
        // A null typeface counts as not bold; otherwise only the BOLD style bit is tested.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
