package com.ObviLio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: it sets the screen's content and action bar up, takes Up to the
 * screen's parent and calls the screen's delayed ad load once the screen is started.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The layout class type of this app's screens, the one NavigationHelper accepts. */
    private static final String LAYOUT_CLASS_TYPE = "material";

    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler adHandler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Whether the screen colours the window itself; this base leaves the window to the theme. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** Whether Up leads somewhere: the action bar then shows Up. */
    protected abstract boolean isParentReachable();

    /** The parent screens' class names; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    /**
     * The toolbar's colours for the screen's own controls; -1 means none (the screen then takes
     * them from the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Called a moment after the screen starts; screens load their ad here. */
    public void onDelayedAdLoad() {
        adHandler.removeCallbacks(delayedAdLoad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen has its controls now: they take the toolbar's background.
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onStop() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onStop();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The end of a screen's onCreateOptionsMenu(Menu). The flag would add the base's own items;
     * this base has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            Intent intent = new Intent();
            intent.setClassName(this, parents[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen can go Up to a parent. */
    public static class NavigationHelper {

        public NavigationHelper() {
        }

        /** True for a screen that names a parent, laid out as this app's screens are. */
        public boolean canNavigateUp(Activity activity, String layoutClassType) {
            if (!LAYOUT_CLASS_TYPE.equals(layoutClassType) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }
}
