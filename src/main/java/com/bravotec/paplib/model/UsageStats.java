/*
 * Keeps per-install usage counters and flags in memory and persists them to the "usage"
 * SharedPreferences file, with Gson holding the list of session start times. Each action method
 * (filter run, parameter set, save, share, load, tutorial or warning shown) bumps its counter,
 * calls handleSession to detect a new session, usually saves, and sends analytics events at
 * notable counts through PapActivity. Saves and shares also run handleRating, which may open a
 * rate-the-app dialog whose buttons update and persist the opt-out flag. loadFromPreferences
 * should run before the action methods, since the fields start at zero and saving writes them back
 * as they stand.
 */
package com.bravotec.paplib.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravotec.paplib.Constants;
import com.bravotec.paplib.R;
import com.bravotec.paplib.ui.PapActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class UsageStats {
    private static final String TAG = UsageStats.class.toString();
    /**
     * Idle gap in seconds after which the next action counts as a new session; handleSession
     * multiplies it by 1000 to compare with millisecond timestamps.
     */
    private static final int SESSION_TIME_GAP_IN_S = 30 * 60;     // 30 minutes

    /**
     * proposePro returns true only while proposedProCount is below this, so with 0 it returns
     * false for any count of zero or more.
     */
    public static final int MAX_PROPOSE_PRO_COUNT = 0;

    public int filtersRunCount = 0;
    public int parametersSetCount = 0;
    public int imagesSaved = 0;
    public int imagesShared = 0;
    public int imagesLoaded = 0;
    public int sessionCount = 0;

    public int proposedRatingCount = 0;
    public int proposedProCount = 0;
    /**
     * Value of filtersRunCount when the rating dialog was last proposed; handleRating needs 300
     * more runs past it before proposing again.
     */
    public int filterRunCountForLastRatingProposal = 0;

    /**
     * Epoch milliseconds set once by initTimeOfNextAd; like adDelayIndex it is not among the
     * stored keys, so a new instance starts it at zero.
     */
    public long timeOfNextAd = 0;
    public int adCount = 0;
    public int adDelayIndex = 0;

    public boolean dontProposeRating = false;
    public boolean hardwareWarningShown = false;
    public boolean tutorialTapShown = false;
    public boolean tutorialFlickShown = false;

    /**
     * Epoch-millisecond start of each detected session, stored as a JSON array string.
     */
    public ArrayList<Long> lastSessionStartDates = new ArrayList<Long>();

    /**
     * Epoch milliseconds of the latest action; 0 means no action has been seen, which
     * handleSession reports as the first session.
     */
    public long lastActionDate = 0;

    //region storage

    public synchronized void loadFromPreferences(Activity activity) {
        // Mode 0 is Context.MODE_PRIVATE; saveToPreferences uses the same file name and keys, so
        // any key renamed here must change there too.
        SharedPreferences preferences = activity.getSharedPreferences("usage", 0);
        filtersRunCount = preferences.getInt("filtersRunCount", 0);
        parametersSetCount = preferences.getInt("parametersSetCount", 0);
        imagesSaved = preferences.getInt("imagesSaved", 0);
        imagesShared = preferences.getInt("imagesShared", 0);
        imagesLoaded = preferences.getInt("imagesLoaded", 0);
        sessionCount = preferences.getInt("sessionCount", 0);
        proposedProCount = preferences.getInt("proposedProCount", 0);
        lastActionDate = preferences.getLong("lastActionDate", 0);

        proposedRatingCount = preferences.getInt("proposedRatingCount", 0);
        filterRunCountForLastRatingProposal = preferences.getInt("filterRunCountForLastRatingProposal", 0);
        adCount = preferences.getInt("adCount", 0);
        dontProposeRating = preferences.getBoolean("dontProposeRating", false);
        tutorialTapShown = preferences.getBoolean("tutorialTapShown", false);
        tutorialFlickShown = preferences.getBoolean("tutorialFlickShown", false);
        hardwareWarningShown = preferences.getBoolean("hardwareWarningShown", false);
        // Defaults to an empty JSON array; if parsing fails or yields something other than an
        // ArrayList, the list already in memory is kept.
        String ss = preferences.getString("lastSessionStartDates", "[]");
        try {
            Type type = new TypeToken<ArrayList<Long>>(){}.getType();
            Object o = new Gson().fromJson(ss, type);
            if (o instanceof ArrayList) {
                lastSessionStartDates = (ArrayList<Long>)o;
            }
        } catch (Exception pe) {
            // ignore when reading from prefs for the first time.
        }
        Log.d(TAG, "Loaded UsageStats: " + new Gson().toJson(this));
    }

    public synchronized void saveToPreferences(Activity activity) {
        SharedPreferences preferences = activity.getSharedPreferences("usage", 0);
        // Falls back to an empty array so a serialization failure stores no sessions rather than
        // leaving the key unwritten.
        String ss = "[]";
        try {
            ss = new Gson().toJson(lastSessionStartDates);
        } catch (Exception pe) {
            // don't expect to ever fail here
        }
        Log.d(TAG, "UsageStats: imagesSaved=" + imagesSaved + " filtersRun=" + filtersRunCount);
        // commit() writes synchronously on the calling thread, unlike apply().
        preferences.edit()
                .putInt("filtersRunCount", filtersRunCount)
                .putInt("parametersSetCount", parametersSetCount)
                .putInt("imagesSaved", imagesSaved)
                .putInt("imagesShared", imagesShared)
                .putInt("imagesLoaded", imagesLoaded)
                .putInt("sessionCount", sessionCount)
                .putLong("lastActionDate", lastActionDate)
                .putInt("proposedRatingCount", proposedRatingCount)
                .putInt("proposedProCount", proposedProCount)
                .putBoolean("dontProposeRating", dontProposeRating)
                .putString("lastSessionStartDates", ss)
                .putInt("filterRunCountForLastRatingProposal", filterRunCountForLastRatingProposal)
                .putBoolean("tutorialTapShown", tutorialTapShown)
                .putBoolean("tutorialFlickShown", tutorialFlickShown)
                .putBoolean("hardwareWarningShown", hardwareWarningShown)
                .putInt("adCount", adCount)
                .commit();
        Log.d(TAG, "Saved UsageStats: " + new Gson().toJson(this));
    }
    //endregion

    //region how it is used

    public void filterRun(PapActivity activity) {
        filtersRunCount++;
        // Runs before the notable-count check so session events are sent for the action that
        // starts a session.
        handleSession(activity);
        // Filter runs are frequent, so they are persisted only on multiples of 100; other actions
        // save every time, which also writes the current filtersRunCount.
        if (filtersRunCount % 100 == 0) // save every 100 runs...
            saveToPreferences(activity);

        if (isNotableCount(filtersRunCount)) {
            activity.sendGoogleAnalyticsEvent("Filters", "Make count", "attained " + filtersRunCount, filtersRunCount);
        }
    }
    public void parameterSet(PapActivity activity) {
        parametersSetCount++;
        handleSession(activity);
        saveToPreferences(activity);

        if (isNotableCount(parametersSetCount)) {
            activity.sendGoogleAnalyticsEvent("Parameters", "Parameters count", "attained " + parametersSetCount, parametersSetCount);
        }
    }
    public void imageSave(PapActivity activity) {
        imagesSaved++;
        handleSession(activity);
        // Must run before saveToPreferences so the rating counters updated by proposeRating are
        // written in the same commit.
        handleRating(activity);
        saveToPreferences(activity);
        activity.sendGoogleAnalyticsEvent("Result", "Save", activity.getModel().getTopFilterName());

        if (isNotableCount(imagesSaved)) {
            activity.sendGoogleAnalyticsEvent("Result", "Save count", "attained " + imagesSaved, imagesSaved);
        }
    }
    public void imageShare(PapActivity activity) {
        imagesShared++;
        handleSession(activity);
        handleRating(activity);
        saveToPreferences(activity);
        activity.sendGoogleAnalyticsEvent("Result", "Share", activity.getModel().getTopFilterName());

        if (isNotableCount(imagesShared)) {
            activity.sendGoogleAnalyticsEvent("Result", "Share count", "attained " + imagesShared, imagesShared);
        }
    }
    public void imageLoad(PapActivity activity) {
        imagesLoaded++;
        handleSession(activity);
        saveToPreferences(activity);
        if (isNotableCount(imagesLoaded)) {
            activity.sendGoogleAnalyticsEvent("Source", "Load count", "attained " + imagesLoaded, imagesLoaded);
        }
    }

    public void showTutorialFlick(PapActivity activity) {
        tutorialFlickShown = true;
        handleSession(activity);
        saveToPreferences(activity);
    }
    public void showTutorialTap(PapActivity activity) {
        tutorialTapShown = true;
        handleSession(activity);
        saveToPreferences(activity);
    }
    public void showHardwareWarning(PapActivity activity) {
        hardwareWarningShown = true;
        handleSession(activity);
        saveToPreferences(activity);
    }
    //endregion

    //region utils
    public void handleSession(PapActivity activity) {
        long now = System.currentTimeMillis();
        // Example: lastActionDate 0 makes the difference the whole epoch time, far above 1,800,000
        // ms, so the first action always opens a session labelled "First session".
        if ((now - lastActionDate) > SESSION_TIME_GAP_IN_S * 1000) {
            lastSessionStartDates.add(now);
            sessionCount++;
            activity.sendGoogleAnalyticsEvent("Session", "Last session", (lastActionDate == 0) ?
                    "First session" : getTimeSinceLabel(now - lastActionDate));
            activity.sendGoogleAnalyticsEvent("Session", "Session count", "attained " + sessionCount, sessionCount);
            activity.sendGoogleAnalyticsEvent("Session", "Session count/type", activity.getModel().settings.appMode + "/" + sessionCount, sessionCount);
        }
        // Updated on every call, so a session only ends after 30 minutes with no tracked action.
        lastActionDate = now;
    }


    public void handleRating(PapActivity activity) {
        // at least 3 sessions, 300 filter runs since the last proposal and 25 saves or shares
        if ((sessionCount >= 3) && (filtersRunCount >= (filterRunCountForLastRatingProposal + 300)) &&
                ((imagesSaved + imagesShared) >= 25)) {
            proposeRating(activity);
        }
    }

    public void proposeRating(final PapActivity activity) {
        // Returns before updating counters, so an opted-out user's proposal counts stay unchanged.
        if (dontProposeRating) return;
        proposedRatingCount++;
        // Moves the 300-run threshold forward even if the user picks "Not now", which saves
        // nothing itself and relies on the caller's later save.
        filterRunCountForLastRatingProposal = filtersRunCount;
        activity.sendGoogleAnalyticsEvent("User", "Propose rating", "s:" + sessionCount + "/f:" + filtersRunCount + "/ss:" + (imagesSaved + imagesShared));

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getApp().getRateAppTitle());
	    builder.setMessage(activity.getApp().getRateAppText());
        builder.setPositiveButton(activity.getString(R.string.dialog_rate_yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // Yes and Never both set the opt-out flag and save at once, because the dialog
                // answer can come after the caller has already saved.
                dontProposeRating = true;
                saveToPreferences(activity);
                activity.rateApp();
                activity.sendGoogleAnalyticsEvent("User", "Rating response", "Yes");
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(activity.getString(R.string.dialog_rate_not_now), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                activity.sendGoogleAnalyticsEvent("User", "Rating response", "Later");
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.dialog_rate_never), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dontProposeRating = true;
                saveToPreferences(activity);
                activity.sendGoogleAnalyticsEvent("User", "Rating response", "Never");
                dialog.dismiss();
            }
        });
        // Dialogs must be shown on the UI thread, so this lets proposeRating be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

    public boolean proposePro(PapActivity activity) {
        // Persisting the increment keeps the limit across restarts.
        if (proposedProCount >= MAX_PROPOSE_PRO_COUNT) return false;
        proposedProCount++;
        saveToPreferences(activity);
        return true;
    }

    /**
     * Matches 10, 20, 50 up to 5000, then every multiple of 10000; for example 30000 is notable
     * but 15000 is not.
     */
    public static boolean isNotableCount(int count) {
        return ((count == 10) ||
                (count == 20) ||
                (count == 50) ||
                (count == 100) ||
                (count == 200) ||
                (count == 500) ||
                (count == 1000) ||
                (count == 2000) ||
                (count == 5000) ||
                ((count >= 10000) && (count % 10000 == 0)));
    }

    /**
     * Follows a 1-2-5 pattern up to 5000, then only 1 and 5 times powers of ten up to 500,000,000,
     * so 20000 is not notable here.
     */
    public static boolean isNotableCount2(int count) {
        return ((count == 10) ||
                (count == 20) ||
                (count == 50) ||
                (count == 100) ||
                (count == 200) ||
                (count == 500) ||
                (count == 1000) ||
                (count == 2000) ||
                (count == 5000) ||
                (count == 10000) ||
                (count == 50000) ||
                (count == 100000) ||
                (count == 500000) ||
                (count == 1000000) ||
                (count == 5000000) ||
                (count == 10000000) ||
                (count == 50000000) ||
                (count == 100000000) ||
                (count == 500000000));
    }

    /**
     * Picks the largest bucket the gap reaches, checked from longest down; example: 2 days is
     * 172,800,000 ms, which passes the 1-day test but not the 3-day one, giving "1 DAY+ ago".
     */
    public static String getTimeSinceLabel(long timeSinceLastFilterRun) {
        String label;
        // Multiplying by 1000L promotes the product to long; the int part before it, at most
        // 7,776,000 seconds, fits in an int.
        if (timeSinceLastFilterRun >= (90 * 24) * 60 * 60 * 1000L) {
            label = "3 MONTHS+ ago";
        } else if (timeSinceLastFilterRun >= (30 * 24) * 60 * 60 * 1000L) {
            label = "1 MONTH+ ago";
        } else if (timeSinceLastFilterRun >= (24 * 7) * 60 * 60 * 1000L) {
            label = "1 WEEK+ ago";
        } else if (timeSinceLastFilterRun >= (24 * 3) * 60 * 60 * 1000L) {
            label = "3 DAYS+ ago";
        } else if (timeSinceLastFilterRun >= 24 * 60 * 60 * 1000L) {
            label = "1 DAY+ ago";
        } else if (timeSinceLastFilterRun >= 3 * 60 * 60 * 1000L) {
            label = "3 HOURS+ ago";
        } else {
            // handleSession calls this only after gaps over 30 minutes, so anything under 3 hours
            // falls here.
            label = "30 MINUTES+ ago";
        }
        return label;
    }

    //region ads
    public void initTimeOfNextAd() {
        // Sets the time only once, so repeated calls do not push the next ad further out.
        if (timeOfNextAd == 0) {
            timeOfNextAd = System.currentTimeMillis() + getAdDelay() * 1000;
            Log.d(TAG, "@@@@@@@@@@@@@@ ad in " + (System.currentTimeMillis() - timeOfNextAd));
        }
    }

    public void adPoint(PapActivity activity) {
        Log.d(TAG, "@@@@@@@@@@@@@@@@ adPoint " + Constants.AD_TYPE + " timeOfNextAd = " + timeOfNextAd + "currentTime = " + System.currentTimeMillis());
    }

    public int getAdDelay() {
        // An index outside the array falls back to the last delay; example: with three delays and
        // index 5, entry 2 is returned.
        if ((adDelayIndex >= 0) && (adDelayIndex < Constants.AD_DELAYS_IN_S.length))
            return Constants.AD_DELAYS_IN_S[adDelayIndex];
        else
            return Constants.AD_DELAYS_IN_S[Constants.AD_DELAYS_IN_S.length - 1];
    }
    //endregion
    //endregion
}
