/*
 * Supplies app-specific settings: a free mode with webview purchasing, output resolution lists
 * that depend on the full and dev flags, and a check for companion packages.
 * getAvailableOutputResolutions reads a string-array resource chosen by hasFull, parses it to
 * ints, then appends extra sizes for dev or full users.
 */
package com.eltavio.mirror.model;

import com.eltavio.mirror.MirrorActivity;
import com.eltavio.mirror.R;
import com.bravotec.paplib.model.Settings;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.gui.AndroidUtils;
import com.bravotec.util.Collections;

import java.util.ArrayList;

public class MirrorSettings extends Settings {

    /**
     * The activity argument is not used; only the inherited appMode and useWebviewPurchase fields
     * are set.
     */
    public MirrorSettings(PapActivity activity) {
        appMode="FREE";
        useWebviewPurchase=true;
    }


    @Override
    public int getActualMinResolution() {
        return super.getActualMinResolution();
    }

    @Override
    public int[] getAvailableOutputResolutions(PapActivity activity) {
        // For any other activity type the method returns null, so callers must handle a missing
        // list.
        if (activity instanceof MirrorActivity) {
            String[] strings;

            // full version uses the pro resolution list
            if (hasFull()) {
                strings = activity.getResources().getStringArray(R.array.output_resolutions_pro_values);
            }

            else {
                strings = activity.getResources().getStringArray(R.array.output_resolutions_values);
            }

            int[] result = new int[strings.length];
            for (int i = 0; i < strings.length; i++) {
                // Throws NumberFormatException if a resource entry is not a plain integer.
                result[i] = Integer.parseInt(strings[i]);
            }

            // Dev is checked first, so a user with both flags gets the six dev sizes and not a
            // second 14000000. For example, a five-entry pro list grows to eleven entries.
            if (hasDev()) {
                ArrayList<Integer> al = Collections.arrayList(result);
                al.add(14000000);
                al.add(16000000);
                al.add(20000000);
                al.add(24000000);
                al.add(32000000);
                al.add(64000000);
                result = Collections.intArray(al);
            }

            // full version without dev gets 14MP added
            else if (hasFull()) {
                ArrayList<Integer> al = Collections.arrayList(result);
                al.add(14000000);
                result = Collections.intArray(al);
            }

            return result;
        }

        return null;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Each resource entry is a comma-separated group of package names. The method returns true as
     * soon as every package in one group is installed, and false if no group qualifies or the
     * array is empty.
     */
    public boolean requiredPackagesAreInstalled(PapActivity activity) {
        boolean result = false;
        String[] strings = activity.getResources().getStringArray(R.array.packages_rfp);
        if (strings != null) {
            for (String string : strings) {
                String[] pal = string.split(",");
                boolean isInst = true;
                for (String packageName : pal) {
                    isInst &= AndroidUtils.isPackageInstalled(activity, packageName);
                }
                if (isInst) {
                    return true;
                }
            }
        }
        return result;
    }
}
