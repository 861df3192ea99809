/*
 * Swaps the main screen fragment into the activity's container and holds the fragment tags used
 * across screens. A subclass supplies the intro and main fragments. setActivity must be called
 * first, because both showMain methods use the activity for an analytics screen view and for its
 * fragment manager. Each showMain replaces whatever sits in R.id.container under
 * MAIN_FRAGMENT_TAG, commits, then clears inIntro.
 */
package com.bravotec.paplib.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.bravotec.paplib.R;

public abstract class ScreenManager {
    public final static String MAIN_FRAGMENT_TAG = "MAIN_FRAGMENT_TAG";
    public static final String RESULTS_FRAGMENT_TAG = "RESULTS_FRAGMENT_TAG";
    public static final String SETTINGS_FRAGMENT_TAG = "SETTINGS_FRAGMENT_TAG";
    public static final String TIPS_FRAGMENT_TAG = "TIPS_FRAGMENT_TAG";
    public static final String PALETTE_FRAGMENT_TAG = "PALETTE_FRAGMENT_TAG";
    public static final String PURCHASE_FRAGMENT_TAG = "PURCHASE_FRAGMENT_TAG";
    public static final String SANDTOY_FRAGMENT_TAG = "SANDTOY_FRAGMENT_TAG";

    protected PapActivity activity;
    /**
     * Starts true; only showMain sets it to false, and nothing here sets it back.
     */
    protected boolean inIntro = true;

    public void setActivity(PapActivity activity) {
        this.activity = activity;
    }

    public abstract Fragment getIntro();

    public abstract Fragment getMain();

    public boolean isInIntro() {
        return inIntro;
    }

    public void showMain() {
        activity.sendGoogleAnalyticsScreenView("/MAIN");
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        ft.replace(R.id.container, getMain(), MAIN_FRAGMENT_TAG);
        ft.commit();
        inIntro = false;
    }

    /**
     * Same as showMain(), but the new fragment receives mode as its "mode" string argument, set
     * before the transaction commits.
     */
    public void showMain(String mode) {
        activity.sendGoogleAnalyticsScreenView("/MAIN");
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment m = getMain();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        m.setArguments(args);
        ft.replace(R.id.container, m, MAIN_FRAGMENT_TAG);
        ft.commit();
        inIntro = false;
    }

}
