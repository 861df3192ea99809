/*
 * Connects the library's PapActivity to this app. The constructor creates a MirrorApp and a
 * MirrorScreenManager and passes the activity back to each, so both can call into it. Extra
 * screens are fragments swapped into the container view and pushed on the back stack. The toolbar
 * menu leads to settings, the purchase screen and the wallpaper path. That path checks the storage
 * write permission first. It then writes the current result as a JPEG on a BackgroundTask and
 * offers it to other apps through a chooser, which is started on the UI thread.
 */
package com.eltavio.mirror;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bravotec.paplib.engine.BackgroundTask;
import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.ui.PapActivity;
import com.eltavio.mirror.ui.FragmentFlow;
import com.eltavio.mirror.ui.FragmentMirror;
import com.eltavio.mirror.ui.FragmentSettings;
import com.eltavio.mirror.ui.FragmentTestCurves;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's activity: the library's activity with this app's values and screens.
 */
public class MirrorActivity extends PapActivity {

    public MirrorActivity() {
        super(new MirrorApp(), new MirrorScreenManager());
        // Both objects exist before this activity can be passed to them, so they receive it right
        // after the super call. MirrorApp's methods read the activity, so they depend on this step
        // having run first.
        app.setActivity(this);
        screenManager.setActivity(this);
    }

    public void showGenerators() {
        // Goes back to the main screen with FragmentMirror's SHOW_GENERATORS flag instead of
        // adding a fragment on top.
        screenManager.showMain(FragmentMirror.SHOW_GENERATORS);
    }

    public void showOpenGLTest() {
        show(new FragmentTestCurves());
    }

    public void showFlow() {
        show(new FragmentFlow());
    }

    public void showInstagramMirrorLabUserAccount() {
        // The account name comes from a string resource.
        showInstagramUserAccount(getString(R.string.instagram_account));
    }

    /** The top toolbar's menu: the settings, the result as wallpaper, and the Pro version. */
    @Override
    public void showMenu(View view) {
        PopupMenu menu = new PopupMenu(this, view);
        // The ids and order values 1 to 3 put the items in the order settings, wallpaper,
        // purchase. Each listener returns true, so the click counts as handled.
        menu.getMenu().add(Menu.NONE, 1, 1, R.string.menu_settings).setOnMenuItemClickListener(item -> {
            showSettings();
            return true;
        });
        menu.getMenu().add(Menu.NONE, 2, 2, R.string.menu_wallpaper).setOnMenuItemClickListener(item -> {
            // This goes through the permission check, not straight to showWallpaper, because the
            // export writes to shared storage.
            checkPermissionsAndShowWallpaper();
            return true;
        });
        menu.getMenu().add(Menu.NONE, 3, 3, R.string.purchase_button_text).setOnMenuItemClickListener(item -> {
            showPurchase();
            return true;
        });
        menu.show();
    }

    @Override
    public void showSettings() {
        // The screen view is reported before the transaction, so it is sent even if the commit is
        // delayed.
        sendGoogleAnalyticsScreenView("/SETTINGS");
        // The tag SETTINGS_FRAGMENT_TAG makes the settings fragment findable by tag. The back
        // stack entry is named "SETTINGS".
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new FragmentSettings(), SETTINGS_FRAGMENT_TAG)
                .addToBackStack("SETTINGS")
                .commit();
    }

    /** As save and share: the wallpaper file is written under the public Pictures folder. */
    public void checkPermissionsAndShowWallpaper() {
        // When the permission is missing, showWallpaper is not called here. The request only asks,
        // and the answer comes back to the activity under the request code
        // WALLPAPER_REQUEST_PERMISSIONS.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            showWallpaper();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WALLPAPER_REQUEST_PERMISSIONS);
        }
    }

    /**
     * Writes the result under the wallpaper folder and hands it to the wallpaper setters ("Set
     * as") through the FileProvider.
     */
    @Override
    public void showWallpaper() {
        // With no result there is nothing to export, so it returns silently without sending the
        // analytics event.
        if (model.resultBitmap == null) {
            return;
        }
        sendGoogleAnalyticsEvent(GA_ACTION, GA_WALLPAPER, null);
        // run() does all the file work. Starting the chooser is posted with runOnUiThread because
        // an activity must be started from the UI thread.
        final Task task = new Task() {
            @Override
            public void run() {
                try {
                    final File dir = Model.getWallpaperDir(MirrorActivity.this);
                    // Creates the directory when it is missing. If it is still not a directory, a
                    // toast is shown and nothing is written.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        toastShort(getString(R.string.file_not_saved_write_error));
                        return;
                    }
                    // The file name is fixed, so each export overwrites the previous
                    // wallpaper.jpg.
                    final File file = new File(dir, "wallpaper.jpg");
                    // try-with-resources closes the stream even when compress throws. The quality
                    // setting is the 0 to 100 JPEG quality that Bitmap.compress takes.
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        model.getBitmapForExport().compress(Bitmap.CompressFormat.JPEG, model.settings.jpegSaveQuality, out);
                    }
                    // The authority must match a FileProvider authority registered for the
                    // application id. If it does not, getUriForFile throws
                    // IllegalArgumentException.
                    final Uri uri = FileProvider.getUriForFile(MirrorActivity.this, app.getApplicationId() + ".provider", file);
                    // ACTION_ATTACH_DATA is the "Set as" action. The read grant lets the chosen
                    // app open the content URI, which it could not read otherwise.
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/jpeg");
                    intent.putExtra("mimeType", "image/jpeg");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    runOnUiThread(() -> startActivity(Intent.createChooser(intent, getString(R.string.menu_wallpaper))));
                } catch (IOException e) {
                    toastShort(getString(R.string.file_not_saved_write_error));
                } catch (OutOfMemoryError oom) {
                    // After an out-of-memory error, it asks for a collection and then shows a
                    // toast instead of crashing.
                    System.gc();
                    toastShort(getString(R.string.toast_out_of_memory));
                }
            }
        };
        new BackgroundTask(this, task, "").execute();
    }

    /** Puts the screen over the main one; back returns to it. */
    protected void show(Fragment fragment) {
        // No tag is given and the back stack entry is unnamed, so popping the back stack removes
        // this screen.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }
}
