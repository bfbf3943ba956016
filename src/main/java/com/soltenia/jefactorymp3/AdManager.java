package com.soltenia.jefactorymp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and keeps the ad
 * area hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout layout) {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    public static void onActivityRestart() {
    }
}
