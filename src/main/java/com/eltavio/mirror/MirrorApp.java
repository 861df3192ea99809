/*
 * Gives the library's App this app's values: strings read through the activity, the settings
 * class, the preferences XML, the model, default parameters, the single "pro" product and the
 * purchase sections. The intro's camera, gallery and recent-picture buttons are passed straight to
 * the activity's methods. Almost every method reads the activity, so they work only after
 * setActivity has been called from MirrorActivity's constructor.
 */
package com.eltavio.mirror;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.bravotec.paplib.App;
import com.bravotec.paplib.engine.Engine;
import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Parameters;
import com.bravotec.paplib.model.Settings;
import com.bravotec.paplib.ui.PapActivity;
import com.eltavio.mirror.model.MirrorModel;
import com.eltavio.mirror.model.MirrorSettings;

import java.net.URI;

/**
 * This app's values for the library.
 */
public class MirrorApp extends App {

    /**
     * One lock object per app instance. This class only hands it out through getBackgroundMutex.
     */
    private final Object backgroundMutex = new Object();

    @Override
    public String getApplicationId() {
        return activity.getPackageName();
    }

    @Override
    public String getVersionName() {
        try {
            // Reads the versionName of the app's own package. An empty string is returned if the
            // package lookup throws.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public String getAppName() {
        return activity.getString(R.string.app_name);
    }

    @Override
    public Settings newSettings(PapActivity activity) {
        return new MirrorSettings(activity);
    }

    @Override
    public int getPreferencesXMLId() {
        return R.xml.preferences;
    }

    /** The newest picture of the device's gallery, null when there is none. */
    @Override
    public String getRecentPicturePath() {
        // Only the DATA column is read, and sorting by DATE_ADDED descending makes the first row
        // the newest. A null cursor or an empty result yields null. try-with-resources skips
        // closing when the cursor is null.
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public void onCamera() {
        activity.checkPermissionsAndTakePicture();
    }

    @Override
    public void onGallery() {
        activity.chooseImage();
    }

    @Override
    public void onRecentPicture() {
        activity.pickRecentPicture();
    }

    @Override
    public Object getBackgroundMutex() {
        return backgroundMutex;
    }

    /** No analytics tracker is configured. */
    @Override
    public int getXmlAppTracker() {
        return 0;
    }

    @Override
    public String getRateAppTitle() {
        return activity.getString(R.string.rate_app_title);
    }

    @Override
    public String getRateAppText() {
        return activity.getString(R.string.rate_app_text);
    }

    /** The intro's background server, from the setting "background_image_server"; none when unset. */
    @Override
    public String getBackgroundImageServer() {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString("background_image_server", null);
    }

    /**
     * The purchase page, served beside the background description: "purchase" on the same server
     * as the setting "background_image_server"; none when that setting is unset.
     */
    @Override
    public String getPurchaseProURLFallback() {
        final String server = getBackgroundImageServer();
        // Empty and unset are treated alike. URI resolution replaces the last path segment. For
        // example, a server ending in .../images/list becomes .../images/purchase, and one ending
        // in .../images/ also gives .../images/purchase. URI.create throws
        // IllegalArgumentException on a malformed value.
        return server == null || server.isEmpty() ? null : URI.create(server).resolve("purchase").toString();
    }

    /** What the Pro version adds, as FragmentSettings and MirrorSettings unlock it. */
    @Override
    public PurchaseSection[] getPurchaseSections() {
        return new PurchaseSection[]{
                new PurchaseSection(R.string.pref_max_output_resolution_title, R.string.pref_purchase_pro_summary, 0),
                new PurchaseSection(R.string.pref_quick_save_title, R.string.pref_quick_save_summary, 0),
                new PurchaseSection(R.string.pref_file_format_title, 0),
        };
    }

    @Override
    public String getBackgroundLabelString(String fileName) {
        // The label is the file name, unchanged.
        return fileName;
    }

    /**
     * There are no app constants to initialise.
     */
    @Override
    public void initConstants() {
    }

    @Override
    public Parameters newDefaultParameters() {
        // Plain Parameters, keeping their own defaults.
        return new Parameters();
    }

    /** The activity computes the results itself; nothing hands tasks to the app. */
    @Override
    public void computeResult(Task task) {
    }

    @Override
    public Model newModel() {
        return new MirrorModel();
    }

    @Override
    public Engine newEngine() {
        // Returns null, so this app supplies no Engine.
        return null;
    }

    @Override
    public String getRenderingText() {
        return activity.getString(R.string.rendering_text);
    }

    /** The one product: PRO mode, under the SKU that PapActivity's purchase handling knows. */
    @Override
    public String getSkuPro() {
        return "pro";
    }

    @Override
    public String[] getSKUs() {
        // The list is built from getSkuPro, so the two cannot disagree.
        return new String[]{getSkuPro()};
    }
}
