/*
 * Offers the user a yes/no prompt to view another app in the store. The prompt is skipped when
 * that app is already installed. Otherwise it goes through RunOnce under a key built from the
 * package name. The answer that accepts the prompt calls showApp with the same package name.
 */
package com.bravotec.paplib.util;

import com.bravotec.gui.AndroidUtils;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.util.RunOnce;

/**
 * Proposes the maker's other apps to the user.
 */
public class Promote {

    /**
     * Proposes, once ever, to show the app in the store. Nothing is proposed when the app is
     * already installed; it may then be proposed on a later call.
     */
    public static void proposeAppOnce(final PapActivity activity, final String appName, final String packageName, final String text) {
        // The install check runs before RunOnce. An installed app therefore never reaches RunOnce,
        // and its key is left for a later call.
        if (AndroidUtils.isPackageInstalled(activity, packageName)) {
            return;
        }
        // The key is "propose_" plus the package name, so each promoted app has its own key.
        RunOnce.run("propose_" + packageName, activity, new Runnable() {
            @Override
            public void run() {
                activity.proposeYesNoAction(appName, text, new Runnable() {
                    @Override
                    public void run() {
                        activity.showApp(packageName);
                    }
                });
            }
        });
    }
}
