/*
 * One test opens LauncherActivity, checks that its list has a row for each entry of
 * launcher_screen_classes, and taps the first row to start the Audio456770 screen. It then
 * recreates the activity in landscape and checks that the grid's span count is 2 and is unchanged
 * after the list is detached and attached again.
 */
package com.ObviLio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsTheScreensAndOpensTheTappedOne() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Runs pending main-looper work so the RecyclerView binds and lays out its rows.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.launcher_list);
        assertEquals(launcher.getResources().getStringArray(R.array.launcher_screen_classes).length,
                list.getAdapter().getItemCount());
        TextView row = (TextView) list.getChildAt(0);
        assertEquals("Audio Player", row.getText().toString());

        row.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The first row's tap starts the activity class named for that row.
        assertEquals("com.ObviLio.Audio456770", started.getComponent().getClassName());

        // Turned sideways, the grid takes the columns that fit, and keeps them when the list is attached again.
        RuntimeEnvironment.setQualifiers("+land");
        RecyclerView grid = (RecyclerView) Robolectric.buildActivity(LauncherActivity.class).setup().get()
                .findViewById(R.id.launcher_list);
        shadowOf(Looper.getMainLooper()).idle();
        int columns = ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
        ViewGroup parent = (ViewGroup) grid.getParent();
        // Removing and re-adding the list detaches and attaches it again, the point at which a
        // span count computed on layout could change.
        parent.removeView(grid);
        parent.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, columns);
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
