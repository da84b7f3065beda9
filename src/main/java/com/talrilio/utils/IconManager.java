/*
 * Picks the action bar icon from the activity's display width in density-independent pixels.
 * refreshOrientation measures the width, sorts it into one of four resolution levels, then sets
 * the big logo for the highest level and the small logo otherwise.
 */
package com.talrilio.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.talrilio.R;

public class IconManager {

    private final int HIGHER_SIZE_DP = 550;
    private final int HIGH_SIZE_DP = 400;
    private final int MEDIUM_SIZE_DP = 250;

    private final int RESOLUTION_HIGHER = 3;
    private final int RESOLUTION_HIGH = 2;
    private final int RESOLUTION_MEDIUM = 1;
    private final int RESOLUTION_LOW = 0;

    private Activity activity;
    public IconManager(Activity activity) {
        this.activity = activity;
    }

    public void refreshOrientation() {
        int displayDpWidth = getDisplayWidthInDp();
        int res;

        // The checks use strict comparisons, so a width of exactly 550 dp falls to the high level
        // and gets the small logo.
        if (displayDpWidth > HIGHER_SIZE_DP) {
            res = RESOLUTION_HIGHER;
        } else if (displayDpWidth > HIGH_SIZE_DP) {
            res = RESOLUTION_HIGH;
        } else if (displayDpWidth > MEDIUM_SIZE_DP) {
            res = RESOLUTION_MEDIUM;
        } else {
            res = RESOLUTION_LOW;
        }

        ActionBar actionBar = activity.getActionBar();
        int logo = RESOLUTION_HIGHER <= res ? R.drawable.toolbar_logo_big : R.drawable.toolbar_logo_small;
        actionBar.setIcon(logo);
    }

    private int getDisplayWidthInDp() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = activity.getResources().getDisplayMetrics().density;
        // For example, 1080 pixels at density 3.0 gives 360 dp, which is the medium level.
        float dpWidth  = outMetrics.widthPixels / density;

        return Math.round(dpWidth);
    }
}
