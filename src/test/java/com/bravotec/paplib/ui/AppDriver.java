/*
 * Drives the mirror app end to end. The constructor writes the picture to a PNG, starts
 * MirrorActivity with a view intent on that file, and waits for the first result before looking up
 * the main fragment. group finds a toolbar group's effect types by name, and apply applies one
 * through FragmentMain.applyEffectType and waits for a new result. Every wait goes through
 * waitForResult, which polls the model's resultBitmap while running the main looper.
 */
package com.bravotec.paplib.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings.Secure;

import com.bravotec.paplib.effect.EffectGroup;
import com.bravotec.paplib.effect.EffectType;
import com.eltavio.mirror.MirrorActivity;
import com.eltavio.mirror.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * For tests: starts the app on a picture as the system does, and applies effect types as the main
 * screen's type selectors do, waiting for each result.
 */
public class AppDriver {
    public final MirrorActivity activity;
    public final FragmentMain main;

    /** Starts the app with the picture, written to a PNG file in the folder, as the intent's data. */
    public AppDriver(Bitmap picture, File folder) throws IOException {
        // An ANDROID_ID is written before the activity is built, so the activity starts with one
        // in place.
        Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Secure.ANDROID_ID, "device");
        File file = new File(folder, "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity = Robolectric.buildActivity(MirrorActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        // Passing null accepts any first result, since there is no earlier one to differ from.
        waitForResult(null);
        // Looked up after the wait, so the fragment transactions run by the looper have taken
        // effect.
        main = (FragmentMain) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The types of the group of that name, on the main screen's toolbar or the area toolbar. */
    public EffectType[] group(String name) {
        // The main toolbar's groups are searched before the area toolbar's, and the first group
        // with the name wins.
        for (EffectGroup[] groups : new EffectGroup[][]{main.effectGroups, main.areaOfEffectGroups}) {
            for (EffectGroup group : groups) {
                if (name.equals(group.name)) {
                    return group.effects;
                }
            }
        }
        throw new IllegalArgumentException("no group " + name);
    }

    /** Applies the type as its selector does and gives the result it shows. */
    public Bitmap apply(EffectType type) {
        // The result shown before is kept so that the wait ends only on a different Bitmap object,
        // not on the old one still in the model.
        Bitmap before = activity.getModel().resultBitmap;
        main.applyEffectType(type, 0);
        return waitForResult(before);
    }

    /** Runs the main looper until a result other than the given one is there and nothing computes. */
    public Bitmap waitForResult(Bitmap before) {
        // Gives up after 60 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Runs pending main-looper work before each look at the model.
            ShadowLooper.idleMainLooper();
            Bitmap result = activity.getModel().resultBitmap;
            // Compared by identity: the result must be a new object, and the activity must report
            // that nothing is computing.
            if (result != null && result != before && activity.notComputing()) {
                return result;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and leads to the same AssertionError.
                break;
            }
        }
        throw new AssertionError("no result");
    }
}
