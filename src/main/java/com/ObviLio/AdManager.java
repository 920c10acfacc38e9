// Stand-in for the ad service: this build has no ad network and loads no ad.
package com.ObviLio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. It loads no ad: a screen's ad layout is hidden so that it takes
 * no room.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing was loaded, so there is nothing to refresh. */
    public static void refresh() {
    }
}
