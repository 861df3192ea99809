/*
 * Base class each app extends to supply its identity, settings factory, model and engine
 * factories, and result computation. It also supplies analytics, rating, background and purchase
 * configuration, and the directories the app writes to. Concrete methods give defaults a subclass
 * may override; the directory getters derive from getSaveResultDir, so overriding that one also
 * moves the video, share and wallpaper dirs. The held activity is set through setActivity and must
 * be set before getRequestQueue or the resource-id PurchaseSection constructors are used, since
 * both read it.
 */
package com.bravotec.paplib;

import com.android.volley.RequestQueue;
import com.bravotec.paplib.engine.Engine;
import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Parameters;
import com.bravotec.paplib.model.Settings;
import com.bravotec.paplib.ui.PapActivity;

public abstract class App {
    /**
     * Null until setActivity is called.
     */
    protected PapActivity activity = null;

    public RequestQueue getRequestQueue() {
        return activity.getRequestQueue();
    }

    public void setActivity(PapActivity activity) {
        this.activity = activity;
    }

    public abstract String getApplicationId();

    public abstract String getVersionName();

    public abstract String getAppName();

    public abstract Settings newSettings(PapActivity activity);

    public abstract int getPreferencesXMLId();

    public abstract String getRecentPicturePath();

    public abstract void onCamera();

    public abstract void onGallery();

    public abstract void onRecentPicture();

    public abstract Object getBackgroundMutex();

    /**
     * One entry of the purchase screen. As an inner class it needs an App instance. Its int
     * constructors resolve title and content from string resources through that instance's
     * activity, the String constructors take text as given, and fields not passed stay null.
     */
    public class PurchaseSection {
        public int iconId;
        public String title;
        public String content;
        public String extraLabel;

        public PurchaseSection(String title, int iconId) {
            this.title = title;
            this.iconId = iconId;
        }

        public PurchaseSection(int stringResId, int iconId) {
            this.title = activity.getString(stringResId);
            this.iconId = iconId;
        }

        public PurchaseSection(String title, String content, int iconId) {
            this.title = title;
            this.content = content;
            this.iconId = iconId;
        }


        public PurchaseSection(String title, String content, String xtraLabel, int iconId) {
            this.title = title;
            this.content = content;
            this.extraLabel = xtraLabel;
            this.iconId = iconId;
        }

        public PurchaseSection(int stringTitleResId, int stringResId, int iconId) {
            this.title = activity.getString(stringTitleResId);
            this.content = activity.getString(stringResId);
            this.iconId = iconId;
        }

        public PurchaseSection(int stringTitleResId, int stringResId, String xtraLabel, int iconId) {
            this.title = activity.getString(stringTitleResId);
            this.content = activity.getString(stringResId);
            this.extraLabel = xtraLabel;
            this.iconId = iconId;
        }
    }

    public boolean useFirebaseRatherThanGoogleAnalytics() {
        return false;
    }

    public boolean forceNoAnalytics() {
        return false;
    }

    public abstract int getXmlAppTracker();

    public abstract String getRateAppTitle();
    public abstract String getRateAppText();

    public abstract String getBackgroundImageServer();
    public abstract String getBackgroundLabelString(String fileName);

    public abstract void initConstants();

    public abstract Parameters newDefaultParameters();

    public abstract void computeResult(Task task);

    public String getCachedFilesDir() {
        return "cache";
    }

    public String getSaveResultDir() {
        return "lab";
    }

    public String getAppHashTag() {
        return "#glitchlab";
    }

    /**
     * Videos go to the same dir as results unless overridden.
     */
    public String getSaveVideoDir() {
        return getSaveResultDir();
    }

    public String getShareResultDir() {
        // With the default result dir this is lab/share.
        return getSaveResultDir()+"/share";
    }

    public String getWallpaperDir() {
        return getSaveResultDir()+"/wallpaper";
    }

    public boolean isIntroBackgroundAnimated() {return false;}
    public int getIntroTitleResId() {return 0;}
    public boolean hideIntroLabel() {return true;}

    /**
     * Returns null unless a subclass overrides it, as do the SKU, purchase-section and
     * purchase-URL getters below.
     */
    public String getIAPPublicKey() {
        return null;
    }

    public PurchaseSection[] getPurchaseSections() {
        return null;
    }

    public String getPurchaseTitle() {
        return "Purchase";
    }

    public String getPurchaseParagraph1() {
        return "Better & More fun!";
    }

    public void onPurchaseCompleted(String sku) {}

    public String getPurchaseProURL() {
        return null;
    }
    public String getPurchaseProURLFallback() {
        return null;
    }

    public String getPlusOneUrl() {return null;}

    public float getPixelAspectRatio() {
        return 1f;
    }

    public boolean getDefaultUseOpenGL() {return true;}

    public abstract Model newModel();
    public abstract Engine newEngine();

    public abstract String getRenderingText();

    public String getSkuPro() {
        return null;
    }

    public String[] getSKUs() {
        return null;
    }
}
