/*
 * Runs one scripted session of the activity inside a JVM test. launch() prepares the fake device
 * first: its id, the granted permissions, the camera feature, the storage roots and the
 * preferences. It then builds the activity and hands each step to the matching branch, calling
 * settle() after every one; settle() in turn asks busy() whether due work remains. Clicks by text
 * go through find() and label(), menu choices through menuItem(), and images through write() and
 * screenshot(). Robolectric's records of the latest popup menu, dialog and started activity are
 * the state these methods share.
 */
package com.eltavio.mirror.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.widget.PopupMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravotec.gui.ImageViewAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/**
 * The app's start on this machine: Robolectric plays the system. It builds the activity (with a
 * picture file as the intent's data when one is given), performs the steps given to it, lets the
 * app's background work finish after each, and writes what the screen shows to a PNG.
 *
 * Properties: launch.picture (a picture file), launch.steps (';'-separated: a view's text or
 * label to click, "x,y" to tap the screen, "drag:x1,y1,x2,y2" to drag a finger, "result:FILE" to answer the activity the app started
 * for a result with that file, "wait:MS"), launch.out (the PNG, default screen.png),
 * launch.activity (default com.eltavio.mirror.MirrorActivity), launch.log (true: the app's log on
 * the standard output), launch.shots (a folder: the screen after each step as 01.png, 02.png...),
 * launch.storage (the device's external storage, where the app saves; default target/launch-storage),
 * launch.prefs (settings made before the start: key=value,key=value), launch.timeout (the longest
 * wait, in ms, for the app's work after each step; default 120000). As a person would, it grants
 * the permissions the app asks for; a step's text also picks an item of a popup menu or a view of
 * a dialog that shows, and a camera asked for a result gets the file written where it asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp-mdpi")
public class Launcher {

    /**
     * Every bit of device setup must come before buildActivity, because setup() runs the activity
     * from creation through resume and may read any of it. A step that throws ends the run before
     * the final PNG is written.
     */
    @Test
    public void launch() throws Exception {
        // Boolean.getBoolean reads the system property itself, so only the text true, in any case,
        // turns logging on.
        if (Boolean.getBoolean("launch.log")) {
            ShadowLog.stream = System.out;
        }
        // A name that is not found throws ClassNotFoundException, and a class that is not an
        // Activity makes asSubclass throw; both happen before anything is set up.
        Class<? extends Activity> activityClass = Class.forName(
                System.getProperty("launch.activity", "com.eltavio.mirror.MirrorActivity")).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String picture = System.getProperty("launch.picture", "");
        // With no picture the activity gets a plain MAIN intent. With one it gets a VIEW intent
        // carrying a file URI of the absolute path, so a relative launch.picture resolves against
        // the working directory.
        if (!picture.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(picture).getAbsoluteFile()));
        }
        // A device has an id; Robolectric's has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "4d6972726f72");
        // The person grants what the app asks for, and the device has a camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // As on a device, the public Pictures folder lies in the external storage.
        File storage = new File(System.getProperty("launch.storage", "target/launch-storage")).getAbsoluteFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        // The Pictures folder exists before the activity starts; mkdirs returning false, because
        // the folder is already there or cannot be made, is ignored.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // All settings go into one editor and one synchronous commit before the activity is built,
        // so the app sees them from its first start.
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        // An empty property splits into one empty entry, which has no '=' and is skipped, as is
        // any entry without '='. Example: "sound=false,name=a=b" stores boolean false for sound
        // and the string "a=b" for name, since the limit of 2 leaves later '=' signs in the value.
        for (String preference : System.getProperty("launch.prefs", "").split(",")) {
            String[] keyValue = preference.split("=", 2);
            if (keyValue.length == 2) {
                // Only the exact lowercase words true and false become booleans; "True" or "1"
                // stay strings.
                if (keyValue[1].equals("true") || keyValue[1].equals("false")) {
                    preferences.putBoolean(keyValue[0], Boolean.parseBoolean(keyValue[1]));
                } else {
                    preferences.putString(keyValue[0], keyValue[1]);
                }
            }
        }
        preferences.commit();
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // This first settle lets the work posted during the start finish, so the first step acts
        // on the screen the app reaches after launching.
        settle();
        String shots = System.getProperty("launch.shots", "");
        // Counts the shots written, and grows only while launch.shots is set, so the first step's
        // screen is 01.png; empty steps are skipped by continue and take no number.
        int shot = 0;
        // Steps run in the given order; a trailing or doubled ';' yields empty entries, which are
        // skipped after trimming.
        for (String step : System.getProperty("launch.steps", "").split(";")) {
            step = step.trim();
            if (step.isEmpty()) {
                continue;
            }
            System.out.println("launcher: " + step);
            // A result step must come after the step that made the activity start something for a
            // result. It takes the next recorded request; when none is recorded, reading .intent
            // throws.
            if (step.startsWith("result:")) {
                ShadowActivity shadow = shadowOf(activity);
                Intent asked = shadow.getNextStartedActivityForResult().intent;
                // substring(7) drops the seven characters of "result:", so "result:shot.jpg" gives
                // shot.jpg resolved against the working directory.
                File file = new File(step.substring(7)).getAbsoluteFile();
                // An EXTRA_OUTPUT URI whose path is /external/Pictures/x.jpg loses its leading
                // "/external/", and the copy lands at Pictures/x.jpg under the external storage
                // root, replacing any file already there.
                Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (output != null) {
                    // A camera writes its shot where it was asked to (the app's provider serves
                    // its "external" root from the external storage) and answers without data.
                    Files.copy(file.toPath(), new File(Environment.getExternalStorageDirectory(),
                            output.getPath().substring("/external/".length())).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    shadow.receiveResult(asked, Activity.RESULT_OK, new Intent());
                } else {
                    // Without EXTRA_OUTPUT, the file comes back as the data of the result intent,
                    // as a file URI.
                    shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
                }
            } else if (step.startsWith("wait:")) {
                // MS must be a whole number of milliseconds; anything else makes parseLong throw
                // and ends the run.
                SystemClock.sleep(Long.parseLong(step.substring(5)));
            } else if (step.startsWith("drag:")) {
                // A drag needs four comma-separated numbers; fewer throw
                // ArrayIndexOutOfBoundsException. They are decor-view pixels, and under the mdpi
                // qualifier one dp is one pixel of the 400 by 720 screen.
                String[] p = step.substring(5).split(",");
                drag(activity.getWindow().getDecorView(), Float.parseFloat(p[0]), Float.parseFloat(p[1]),
                        Float.parseFloat(p[2]), Float.parseFloat(p[3]));
            } else if (step.matches("\\d+,\\d+")) {
                String[] xy = step.split(",");
                tap(activity.getWindow().getDecorView(), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
            } else if (menuItem(step) != null) {
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                menu.getMenu().performIdentifierAction(menuItem(step).getItemId(), 0);
                menu.dismiss();
            } else {
                // A showing dialog is searched before the activity's views, so text found in both
                // clicks the dialog's view.
                Dialog dialog = ShadowDialog.getLatestDialog();
                View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), step) : null;
                if (view == null) {
                    view = find(activity.getWindow().getDecorView(), step);
                }
                if (view == null) {
                    throw new IllegalArgumentException("No view shows \"" + step + "\"");
                }
                // performClick calls the view's click handling directly, with no touch events or
                // hit testing.
                view.performClick();
            }
            settle();
            if (!shots.isEmpty()) {
                // ++shot runs before formatting, so the first file is 01.png; the shots folder
                // must already exist, because FileOutputStream creates no folders.
                write(activity, new File(shots, String.format("%02d.png", ++shot)));
            }
        }
        // The final screen is always written after the steps, even when the last shot already
        // shows the same thing.
        write(activity, new File(System.getProperty("launch.out", "screen.png")));
    }

    /**
     * The printed path is absolute. try-with-resources closes the stream even when compress
     * throws; for PNG, which is lossless, the quality of 100 is ignored.
     */
    private static void write(Activity activity, File file) throws Exception {
        File out = file.getAbsoluteFile();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("launcher: screen written to " + out);
    }

    /** The item of that title in the popup menu that shows, if one does. */
    private static MenuItem menuItem(String title) {
        // Only the most recently created popup menu is looked at, and only while it shows. The
        // first item whose title equals the step text, ignoring case, wins.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        if (menu == null || !shadowOf(menu).isShowing()) {
            return null;
        }
        for (int i = 0; i < menu.getMenu().size(); i++) {
            if (title.equalsIgnoreCase(String.valueOf(menu.getMenu().getItem(i).getTitle()))) {
                return menu.getMenu().getItem(i);
            }
        }
        return null;
    }

    /** Runs the main looper until the app's background work has posted nothing for a while. */
    private static void settle() {
        // Quiet time restarts whenever busy() reports work, so the method returns only after more
        // than 1500 ms of wall time with no due work, or at the timeout. Each round advances the
        // looper's clock by 50 ms, which runs whatever falls due, and sleeps 20 ms of real time.
        // Example: with the default 120000 and a task posting every second, quiet never reaches
        // 1500 ms and the full two minutes pass.
        long quietSince = System.currentTimeMillis();
        // Long.getLong falls back to 120000 when launch.timeout is absent or not a number.
        long end = quietSince + Long.getLong("launch.timeout", 120000L);
        while (System.currentTimeMillis() < end) {
            if (busy()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once and leaves any remaining work unrun.
                return;
            }
        }
    }

    /**
     * Whether the main looper holds work due now other than the frames of the intro's background
     * animation (ImageViewAnimation), which posts them for as long as the intro shows.
     */
    private static boolean busy() {
        // Walks the queue's private linked list through its mMessages and next fields while
        // holding the queue's own lock, the one enqueueing takes, so the list stays still during
        // the walk. Only messages due by the current uptime count. One with no callback, which its
        // Handler handles, counts as work. A callback whose class name starts with
        // ImageViewAnimation's name, including its inner classes, does not count.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            for (Message message = ReflectionHelpers.getField(queue, "mMessages"); message != null;
                    message = ReflectionHelpers.getField(message, "next")) {
                if (message.getWhen() <= SystemClock.uptimeMillis() && (message.getCallback() == null
                        || !message.getCallback().getClass().getName().startsWith(ImageViewAnimation.class.getName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger put down at x1,y1, moved to x2,y2 in ten steps, and lifted. */
    private static void drag(View root, float x1, float y1, float x2, float y2) {
        // All events share one down time. Each move is stamped 20 ms after the last, matching the
        // 20 ms the looper advances before it, and the lift is stamped at 220 ms. Example: from
        // 0,0 to 100,50 the moves go 10,5, then 20,10, up to 100,50.
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static void tap(View root, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // No looper work runs between the down and the up, so nothing posted by the down, such as
        // a delayed long-press check, can fire between them.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The shown view whose text, description or label is the given one, in any case. */
    private static View find(View view, String text) {
        // An invisible or gone view hides its whole subtree, so none of its children can match. A
        // missing label is null and matches nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.equalsIgnoreCase(String.valueOf(view.getContentDescription())) || text.equalsIgnoreCase(label(view))
                || (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()))) {
            return view;
        }
        // The search goes depth first by child index, checking a parent before its children, and
        // returns the first match.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The label of a toolbar button, which draws its label itself. */
    private static String label(View view) {
        try {
            // getMethod finds only a public, parameterless getLabel, declared or inherited; views
            // without one give null.
            Method getLabel = view.getClass().getMethod("getLabel");
            return String.valueOf(getLabel.invoke(view));
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // A dialog that shows is drawn over the screen, in its middle.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Example: on a 400 by 720 screen, a 300 by 200 dialog window is drawn from 50,260.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        return bitmap;
    }
}
