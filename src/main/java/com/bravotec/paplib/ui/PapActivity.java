/*
 * Builds and runs the app's main screen: onCreate creates the settings, the model with its
 * multithreaded evaluator and data provider, the network queue, billing, tips and memory manager,
 * then loads any picture passed in the launching intent. The activity observes the model, and
 * update() turns its messages into recomputes, a switch from the intro screen, save and share
 * toasts, or a share chooser. A listener on the result filter starts a thread for each change;
 * that thread raises cache priorities along the filter tree and calls computeBitmap, which wraps
 * the evaluation in a Task. taskMutex guards computeTask (the running task) and nextTask (at most
 * one waiting), so a newer or higher-priority request can replace the work in flight. Salted
 * preference flags can raise the app mode to PRO, and permission callbacks resume the save, share,
 * camera and other actions that were waiting on them.
 */
package com.bravotec.paplib.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.Purchase;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.snackbar.Snackbar;
import com.bravotec.gui.PictureView;
import com.bravotec.gui.Progress;
import com.bravotec.iap.DefaultIAPHandler;
import com.bravotec.iap.IAPHandler;
import com.bravotec.paplib.App;
import com.bravotec.paplib.Constants;
import com.bravotec.paplib.R;
import com.bravotec.paplib.engine.BackgroundTask;
import com.bravotec.paplib.engine.DataProvider;
import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.engine.TaskCanceledException;
import com.bravotec.paplib.filter.Bookmarks;
import com.bravotec.paplib.filter.Cache;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.Evaluator;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.FilterListener;
import com.bravotec.paplib.filter.Identity;
import com.bravotec.paplib.filter.ImageFilter;
import com.bravotec.paplib.filter.MultithreadedEvaluator;
import com.bravotec.paplib.filter.ScaledBitmap;
import com.bravotec.paplib.filter.UsageCache;
import com.bravotec.paplib.filter.Value;
import com.bravotec.paplib.filter.progressive.ProgressiveState;
import com.bravotec.paplib.memory.MemoryManager;
import com.bravotec.paplib.model.Message;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.Settings;
import com.bravotec.paplib.model.UsageStats;
import com.bravotec.paplib.ui.util.CameraIntentHelper;
import com.bravotec.paplib.ui.util.FilterBasedProgressiveInteraction;
import com.bravotec.paplib.ui.util.PreviewCropper;
import com.bravotec.paplib.ui.util.TipDisplay;
import com.bravotec.gui.AndroidUtils;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Counter;
import com.bravotec.util.Crash;
import com.bravotec.util.Flags;
import com.bravotec.util.Function1;
import com.bravotec.util.GLFrameBufferWorker;
import com.bravotec.util.Log;
import com.bravotec.util.PermissionHandler;
import com.bravotec.util.RunOnce;
import com.bravotec.util.Strings;
import com.bravotec.util.TypedFunction0;
import com.bravotec.util.TypedThunk2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;

/**
 * Main activity of the app.
 */
@SuppressWarnings({"OverlyCoupledClass", "ClassWithTooManyMethods"})
public class PapActivity extends Activity implements Observer, SharedPreferences.OnSharedPreferenceChangeListener, MemoryManager.Listener {
    public static final boolean MONITOR_TASKS = false;

    // Class.toString() adds the "class " prefix before the qualified name, so log tags read "class
    // ...PapActivity", and TAG_COMPUTE appends ".Compute" to that.
    public static final String TAG = PapActivity.class.toString();
    public static final String TAG_COMPUTE = PapActivity.class.toString() + ".Compute";
    public static final boolean LOG_COMPUTE = false;

    // handlePurchase and handleItemAlreadyOwned treat this SKU as the PRO unlock, and send every
    // other SKU through model.enableIAP instead.
    static final String SKU_PRO = "pro";
    static final int RC_REQUEST_PRO = 10001;

    protected static final int PRO_FLAG = 0; // Pro bit in the salted flags

    // launchComputeTask shows the progress bar only after this delay, and only if the same task is
    // still current then, so a render that finishes or is replaced within half a second never
    // shows the bar.
    private static final int DELAY_BEFORE_SHOWING_PROGRESS_IN_MS = 500;

    public static final int PLUS_ONE_REQUEST_CODE = 0;
    // Codes in this group go to two separate callbacks: RESULT_LOAD_IMAGE and
    // REQUEST_IMAGE_CAPTURE are read in onActivityResult, and the *_PERMISSIONS codes in
    // onRequestPermissionsResult, so RESULT_LOAD_IMAGE and CAMERA_REQUEST_PERMISSIONS can both be
    // 1 without colliding.
    public static final int RESULT_LOAD_IMAGE = 1;
    public static final int REQUEST_IMAGE_CAPTURE = 111;
    public static final int CAMERA_REQUEST_PERMISSIONS = 1;
    public static final int WALLPAPER_REQUEST_PERMISSIONS = 2;
    public static final int RESULT_FOLDER_REQUEST_PERMISSIONS = 3;
    public static final int SAVE_REQUEST_PERMISSIONS = 4;
    public static final int SHARE_REQUEST_PERMISSIONS = 5;
    public static final int FLICK_LOAD_PERMISSIONS = 6;

    // Back-stack and fragment tags; showPurchase uses the two purchase tags when it replaces the
    // container fragment.
    protected static final String MAIN_FRAGMENT_TAG = "MAIN_FRAGMENT_TAG";
    protected static final String PURCHASEWEB_FRAGMENT_TAG = "PURCHASEWEB_FRAGMENT_TAG";
    protected static final String PURCHASE_FRAGMENT_TAG = "PURCHASE_FRAGMENT_TAG";
    protected static final String RESULTS_FRAGMENT_TAG = "RESULTS_FRAGMENT_TAG";
    protected static final String SETTINGS_FRAGMENT_TAG = "SETTINGS_FRAGMENT_TAG";
    protected static final String TIPS_FRAGMENT_TAG = "TIPS_FRAGMENT_TAG";

    // Category, action and label strings that callers pass to the sendGoogleAnalytics* methods
    // below.
    public static final String GA_ACCEPT = "Accept";
    public static final String GA_ACTION = "Action";
    public static final String GA_ADD = "Add";
    public static final String GA_ADS = "Ads";
    public static final String GA_AD_NOT_READY = "Not ready";
    public static final String GA_AD_SHOWN = "Shown";
    public static final String GA_ATTRIBUTES = "Attributes";
    public static final String GA_BRIGHTNESS = "Brightness";
    public static final String GA_CAMERA = "Camera";
    public static final String GA_CANCEL = "Cancel";
    public static final String GA_CONFIRM = "Confirm";
    public static final String GA_CONTRAST = "Contrast";
    public static final String GA_CROP = "Crop result";
    public static final String GA_CROP_AND_REFRESH = "Crop source";
    public static final String GA_DELETE = "Delete";
    public static final String GA_DICE = "Dice";
    public static final String GA_DITHERING = "Dithering";
    public static final String GA_DONT_SEE_PRO = "Don't see PRO";
    public static final String GA_ERASER = "Eraser";
    public static final String GA_ERROR = "Error";
    public static final String GA_FILTER = "Filter";
    public static final String GA_FILTERS = "Filters";
    public static final String GA_GLITCH = "Glitch";
    public static final String GA_GLITCH_4SQUARE = "4 Squares";
    public static final String GA_GLITCH_BLOCKS = "Blocks";
    public static final String GA_GLITCH_BUBBLE = "Bubble";
    public static final String GA_GLITCH_GOL = "Game of Life";
    public static final String GA_GLITCH_HSORT = "HSort";
    public static final String GA_GLITCH_HSORT_ORDERED = "HSort ordered";
    public static final String GA_GLITCH_INTERLACE = "Interlace";
    public static final String GA_GLITCH_MELT = "Melt";
    public static final String GA_GLITCH_OTHER = "Other";
    public static final String GA_GLITCH_REFERENCE_POINT = "Reference point";
    public static final String GA_GLITCH_RGB_BLOCKS = "RGB Blocks";
    public static final String GA_GLITCH_RGB_OFFSET = "RGB Offset";
    public static final String GA_GLITCH_SCATTER = "Scatter";
    public static final String GA_GLITCH_SIMILAR_REPLACE = "Similar replace";
    public static final String GA_GLITCH_VSORT = "VSort";
    public static final String GA_GLITCH_VSORT_ORDERED = "VSort ordered";
    public static final String GA_GLITCH_WINDOWS = "Windows";
    public static final String GA_HARDWARE = "Hardware";
    public static final String GA_IAP = "In App Purchase";
    public static final String GA_IMAGE = "Image";
    public static final String GA_IMAGE_AND_FILTER = "Image+Filter";
    public static final String GA_INSTAGRAM_FOLLOW = "Instagram follow";
    public static final String GA_INSTAGRAM_RESULTS = "Instagram";
    public static final String GA_LAST_SESSION = "Last session";
    public static final String GA_LATER = "Later";
    public static final String GA_LOAD = "Load";
    public static final String GA_LOAD_COUNT = "Load count";
    public static final String GA_LOCAL_CONTRAST = "Local contrast";
    public static final String GA_MAKE = "Make";
    public static final String GA_MAKE_COUNT = "Make count";
    public static final String GA_MOSAIC_ART_LAB = "Mosaic Art Lab";
    public static final String GA_NEVER = "Never";
    public static final String GA_NEW = "Accept";
    public static final String GA_OPENGL = "OpenGL";
    public static final String GA_OPEN_EXISTING_RESULT = "Open existing result";
    public static final String GA_OPEN_SOURCE_LICENSES = "Open Source Licenses";
    public static final String GA_OPTION_TO_SEE_PRO = "Option to see PRO";
    public static final String GA_OUT_OF_MEMORY = "Out of memory";
    public static final String GA_PALETTE = "Palette";
    public static final String GA_PALETTE_DELETED = "Palette saved";
    public static final String GA_PALETTE_EDIT = "Palette edit";
    public static final String GA_PALETTE_SAVED = "Palette saved";
    public static final String GA_PARAMETERS = "Parameters";
    public static final String GA_PARAMETERS_COUNT = "Parameters count";
    public static final String GA_PIXEL_SHAPE = "Pixel shape";
    public static final String GA_POST = "PostProcessing";
    public static final String GA_PRE = "PreProcessing";
    public static final String GA_PRESETS = "Presets";
    public static final String GA_PROPOSE_RATING = "Propose rating";
    public static final String GA_PROPOSE_RATING_RESPONSE = "Rating response";
    public static final String GA_PRO_PAGE = "Pro page";
    public static final String GA_PURCHASED_PRO = "PRO Purchased!";
    public static final String GA_PURCHASE_PRO = "Purchase PRO";
    public static final String GA_REPEAT = "Repeat";
    public static final String GA_RESOLUTION = "Resolution";
    public static final String GA_RESULT_AS_SOURCE = "Result as source";
    public static final String GA_RESULT_FOLDER = "Result Folder";
    public static final String GA_RESULT_IMAGE = "Result";
    public static final String GA_RESULT_VIDEO = "ResultVideo";
    public static final String GA_SAND_TOY = "Sand Toy";
    public static final String GA_SATURATION = "Saturation";
    public static final String GA_SAVE = "Save";
    public static final String GA_SAVE_COUNT = "Save count";
    public static final String GA_SAVE_FORMAT = "Save format";
    public static final String GA_SAVE_PARAMETERS = "Save Parameters";
    public static final String GA_SAVE_RESOLUTION = "Save resolution";
    public static final String GA_SAVE_TYPE = "Save type";
    public static final String GA_SEE_PRO = "See PRO";
    public static final String GA_SELECTION = "Select";
    public static final String GA_SESSION = "Session";
    public static final String GA_SESSION_COUNT = "Session count";
    public static final String GA_SESSION_COUNT_TYPE = "Session count/type";
    public static final String GA_SETTINGS = "Settings";
    public static final String GA_SHARE = "Share";
    public static final String GA_SHARE_COUNT = "Share count";
    public static final String GA_SHOW_PRO = "Show PRO";
    public static final String GA_SOURCE_IMAGE = "Source";
    public static final String GA_SPECIAL = "SpecialProcessing";
    public static final String GA_START = "Start";
    public static final String GA_STICKER = "Sticker";
    public static final String GA_TEXT = "Text";
    public static final String GA_TIPS = "Tips";
    public static final String GA_TOGGLED_ANALYTICS = "Toggled analytics";
    public static final String GA_TWITTER_RESULTS = "Twitter";
    public static final String GA_TYPE = "Type";
    public static final String GA_UNKNOWN = "Unknown";
    public static final String GA_USER = "User";
    public static final String GA_WALLPAPER = "Wallpaper";
    public static final String GA_YES = "Yes";


    // Created and started by initNetwork with a disk cache and an HttpURLConnection stack; other
    // screens reach it through getRequestQueue.
    protected RequestQueue requestQueue;

    // Debug bookkeeping for tasks, keyed by Task.hashCode(). Every method is synchronized on the
    // monitor, so the periodic log() in run() reads a consistent map while callers record changes.
    // The expected cycle is create (CREATED), launch (LAUNCHED, stamps the time), optional
    // partialResult (PARTIAL_RESULT), then result (back to CREATED) or cancel (CANCEL). A null
    // task or an unknown entry only adds a warning. launch also refuses any state other than
    // CREATED, while the other transitions warn and still apply.
    public class TaskMonitor extends Thread {
        /**
         * Because the key is the hash code, two tasks with equal hash codes share one entry and
         * overwrite each other's state.
         */
        public HashMap<Integer, TaskData> states = new HashMap<>();// task hash code -> data
        public ArrayList<String> warnings = new ArrayList<>();

        /**
         * A repeated create warns and then replaces the entry, so the state goes back to CREATED
         * and launchDate goes back to zero.
         */
        public synchronized void create(Task task) {
            if (null == task) {
                addWarning("Attempt to create a null task");
                return;
            }
            int code = task.hashCode();
            TaskData d = states.get(code);
            if (null != d) {
                addWarning("Creating a task that was already created.");
            }
            d = new TaskData(TaskState.CREATED);
            states.put(code, d);
        }

        public synchronized void launch(Task task) {
            if (null == task) {
                addWarning("Attempt to launch a null task");
                return;
            }
            int code = task.hashCode();
            TaskData d = states.get(code);
            if (null == d) {
                addWarning("Launching a task from null state");
                return;
            }
            // Only a CREATED entry can be launched, so launchDate is stamped once per create or
            // result cycle and a cancelled entry stays CANCEL until create is called again.
            if (d.state != TaskState.CREATED) {
                addWarning("Launching a task in state: " + d.state);
                return;
            }
            d.launchDate = System.currentTimeMillis();
            d.state = TaskState.LAUNCHED;
        }

        public synchronized void partialResult(Task task) {
            if (null == task) {
                addWarning("Partial result on a null task");
                return;
            }
            int code = task.hashCode();
            TaskData d = states.get(code);
            if (null == d) {
                addWarning("Partial resulting a task from null state");
                return;
            }
            // Unlike launch, this warns but still moves the entry to PARTIAL_RESULT, so an
            // unexpected order is logged rather than ignored.
            if (d.state != TaskState.LAUNCHED) {
                addWarning("Partial result in state: " + d.state);
            }
            d.state = TaskState.PARTIAL_RESULT;
        }

        public synchronized void result(Task task) {
            if (null == task) {
                addWarning("Result on a null task");
                return;
            }
            int code = task.hashCode();
            TaskData d = states.get(code);
            if (null == d) {
                addWarning("Resulting a task from null state");
                return;
            }
            if (d.state != TaskState.LAUNCHED && d.state != TaskState.PARTIAL_RESULT) {
                addWarning("Result in state: " + d.state);
            }
            // A finished task goes back to CREATED rather than to a separate final state, so a
            // later launch of the same task passes the CREATED check in launch.
            d.state = TaskState.CREATED;
        }

        public synchronized void cancel(Task task) {
            if (null == task) {
                addWarning("Result on a null task");
                return;
            }
            int code = task.hashCode();
            TaskData d = states.get(code);
            if (null == d) {
                addWarning("Cancelling a task from null state");
                return;
            }
            if (d.state != TaskState.LAUNCHED && d.state != TaskState.PARTIAL_RESULT) {
                addWarning("Cancel in state: " + d.state);
            }
            // CANCEL is recorded even after a warning; launch will then refuse this entry until
            // create resets it.
            d.state = TaskState.CANCEL;
        }

        /**
         * Each warning gets the current epoch milliseconds as a prefix, so the log output shows
         * when the bad transition happened.
         */
        public synchronized void addWarning(String s) {
            warnings.add(System.currentTimeMillis() + " : " + s);
        }

        public synchronized void log() {
            Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ TASK MONITOR");
            final long now = System.currentTimeMillis();
            // states
            for (int code : states.keySet()) {
                TaskData d = states.get(code);
                // Only tasks still running (LAUNCHED or PARTIAL_RESULT) are reported; CREATED and
                // CANCEL entries are skipped.
                if (d.state != TaskState.PARTIAL_RESULT && d.state != TaskState.LAUNCHED) {
                    continue;
                }
                // Example: launched at t=1000 ms and logged at t=4500 ms gives 3500 ms, which is
                // over the 2000 ms threshold and is printed; at t=2500 ms the 1500 ms duration
                // would stay silent.
                final long duration = now - d.launchDate;
                if (duration > 2000) {
                    Log.d(TAG, "$$$$$ Task " + code + " state: " + d.state + " running for " + duration + "ms.");
                }
            }
            // warnings
            for (String s : warnings) {
                Log.d(TAG, "$$$$$ Warning: " + s);
            }
        }

        @Override
        public void run() {
            // The loop reads the activity's monitorThread field, and onPause sets it to null, so
            // the thread exits after its current five-second sleep and one last log().
            while (monitorThread != null) {
                try {
                    // An interrupt only prints the stack trace; the loop then logs at once and
                    // continues while monitorThread is non-null.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                log();
            }
        }
    }

    public class TaskData {
        /**
         * Epoch milliseconds set by TaskMonitor.launch; zero until the first launch after create.
         */
        public long launchDate;// launch date
        public TaskState state;

        public TaskData(TaskState state) {
            this.state = state;
        }

    }

    public enum TaskState {
        CREATED,
        LAUNCHED,
        PARTIAL_RESULT,
        RESULT,
        CANCEL,
    }

    // initModel assigns settings into model.settings, so both fields start out pointing at the
    // same Settings object.
    protected Model model;
    protected Settings settings;

    protected App app;

    protected ScreenManager screenManager;

    protected CoordinatorLayout coordinatorLayout;

    protected Progress progress;
    // Holds only the last dialog built by alert(); isAlertShown reads it to avoid stacking error
    // alerts.
    protected AlertDialog alertDialog = null;
    protected PictureView pictureView;

    protected String requestedResultFilterSHA1 = null;
    protected int requestedResultFilterPriority = 0;

    // Spinner created by showWaitDialog; dismissWaitDialog dismisses and clears it, so it has to
    // follow a showWaitDialog call.
    private ProgressDialog progressDialog;

    // Google IAP
    public IAPHandler iapHandler;

    // updateFilterPriorities replaces this with a fresh Counter, and the tree walk adds one "hit"
    // or "miss" for each ImageFilter it finds in the cache.
    Counter cacheHitCounter;
    // Built by prepending, so after a walk the deepest filters appear first in the string.
    String updateFilterPrioritiesLogStr = "";
    protected boolean googlePlayServicesAvailable = false;
    protected com.bravotec.paplib.model.Parameters renderingParameters;

    // Keeps the URI of the photo being captured, which onActivityResult and getPhoto read back
    // after the camera returns.
    protected CameraIntentHelper cameraIntentHelper = new CameraIntentHelper();
    // Created on the first getPreviewCropper call.
    protected PreviewCropper previewCropper = null;
    protected int queryInventoryAttempts = 0;

    // Created and added to the coordinator layout on the first showFocus call.
    protected ViewFocus focusPoint;

    protected int taskPriority = 0;

    // Task currently handed to a BackgroundTask, or null when nothing runs; read and written under
    // taskMutex.
    protected Task computeTask;
    // Single pending task that runs once computeTask finishes or is preempted; each computeBitmap
    // call replaces it, so only the latest request waits.
    protected Task nextTask;
    protected TaskMonitor monitorThread = null;
    protected Object taskMutex = new Object(); // synchronizes work with Task and Task priorities

    private Evaluator evaluator = new Evaluator();
    protected PermissionHandler permissionHandler;

    // Android creates activities through a no-argument constructor, so a subclass passes its App
    // and ScreenManager here from its own constructor.
    public PapActivity(App app, ScreenManager screenManager) {
        this.screenManager = screenManager;
        this.app = app;
        permissionHandler = new PermissionHandler(this);
    }

    // Set in initTips; it draws tips over the fragment container.
    protected TipDisplay tipDisplay;

    // Set in initMemoryManager; computations started from the result-filter listener run through
    // its attempt method, and it calls back taskFailed.
    protected MemoryManager memoryManager;

    // The order of steps matters: views first, then the model, then app flags and services, and
    // finally the intent picture, which depends on the model, the memory manager and the
    // result-filter listener already existing.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$ PapActivity.onCreate " + savedInstanceState + " model=" + model);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pap_main);

        // The intro fragment is added only on a fresh start; when the activity is recreated, the
        // FragmentManager restores its fragments from the saved state, so adding it again would
        // stack a second copy.
        if (savedInstanceState == null) {
            final Fragment fragment = screenManager.getIntro();
            if (fragment != null) {
                getFragmentManager().beginTransaction()
                        .add(R.id.container, fragment)
                        .commit();
            }
        }

        // Find progress
        progress = (Progress) findViewById(R.id.progress);
        // Hidden until launchComputeTask's delayed runnable finds the same task still running.
        progress.setVisibility(View.GONE);

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        // Load default settings values the first time the app is run
        PreferenceManager.setDefaultValues(this, app.getPreferencesXMLId(), false);

        // With this registration, every later preference write, including the beta-filter commit
        // below, runs onSharedPreferenceChanged and reloads the model settings.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        pictureView = (PictureView) findViewById(R.id.img_view);

        // initModel catches OutOfMemoryError and only shows an alert, so model or model.settings
        // can be missing afterwards.
        initModel();
        // With no model or settings, every later init step would fail, so setup stops here and the
        // out-of-memory alert is all the user gets.
        if (model == null || model.settings == null) {
            return;
        }

        // The runnable is handed to RunOnce under the key "advanced filters". When the
        // manufacturer, device or hardware strings match one of the listed values, beta filters
        // are switched on both in preferences and in the live settings.
        RunOnce.run("advanced filters", this, new Runnable() {
            @Override
            public void run() {
                // The non-short-circuit | evaluates every comparison, starting from false.
                // MANUFACTURER and HARDWARE are lowercased before they are compared, while DEVICE
                // is compared exactly as it is.
                final boolean match = false
                        | ("samsung".equals(Build.MANUFACTURER.toLowerCase()) && (Build.DEVICE.contains("hero") || Build.DEVICE.contains("dream") || Build.DEVICE.contains("star") || Build.DEVICE.contains("beyond")))
                        | "HWSHT".equals(Build.DEVICE)
                        | "HWMAR".equals(Build.DEVICE)
                        | "samsungexynos8895".equals(Build.HARDWARE.toLowerCase())
                        | "exynos9611".equals(Build.HARDWARE.toLowerCase())
                        | "exynos9825".equals(Build.HARDWARE.toLowerCase())
                        | "samsungexynos9810".equals(Build.HARDWARE.toLowerCase())
                        | (Build.HARDWARE.toLowerCase().contains("snapdragon") && (
                        Build.HARDWARE.toLowerCase().contains("865")
                                || Build.HARDWARE.toLowerCase().contains("855")
                                || Build.HARDWARE.toLowerCase().contains("845")
                                || Build.HARDWARE.toLowerCase().contains("835")));
                if (match) {
                    // commit() writes synchronously and triggers the listener registered above;
                    // the direct assignment on the next line updates the live Settings object
                    // whatever that reload does.
                    sharedPref.edit().putBoolean("use_beta_filters", match).commit();
                    getSettings().useBetaFilters = match;
                }
            }
        });

        // handleAppFlags runs before the log level is chosen because it can change appMode; it
        // never overwrites "DEV", so a DEV mode loaded from settings still selects debug logging.
        handleAppFlags();
        if ("DEV".equals(model.settings.appMode)) {
            Log.level = Log.Level.DEBUG;
        } else {
            Log.level = Log.Level.WARNING;
        }

        // These steps run before handleIntent, so that a picture loaded from the intent finds the
        // network, billing, tips, the memory manager and the result-filter listener already in
        // place.
        initNetwork();
        initAnalytics();
        initCrashReport();
        initIAP();
        initBitmaps();
        initTips();
        // This must come before initResultFilterHandling and handleIntent, because each
        // result-filter change runs inside getMemoryManager().attempt.
        initMemoryManager();
        initResultFilterHandling();
        // Observed before the intent's picture loads, so that its SOURCE message opens the main
        // screen; onStart adds the same observer again, which Observable ignores.
        getModel().addObserver(this);
        // Runs last, so the picture load can notify an observer that is already registered and a
        // result filter whose listener is already in place.
        handleIntent();
    }

    // Creates the settings and the model from App, attaches the multithreaded evaluator and a data
    // provider under the app's files directory, then loads the data provider, the settings and the
    // usage statistics from preferences. Bookmarks load later, on the main thread, after this
    // onCreate pass returns.
    protected void initModel() {
        try {
            app.initConstants();
            settings = app.newSettings(this);
            model = app.newModel();
            // The evaluator gets a second queue named "vignettes"; compute tasks use "main", while
            // computeBitmap(Filter, Function1), withBitmap and computePreviewBitmap (unless
            // singleEvalQueue is set) use "vignettes".
            model.mEvaluator = MultithreadedEvaluator.createDefault();
            model.mEvaluator.createQueue("vignettes", 2, 0f);
            // The cache directory is a subfolder of internal storage named by
            // App.getCachedFilesDir().
            model.dataProvider = new DataProvider(this, new File(getFilesDir(), app.getCachedFilesDir()));
            model.dataProvider.loadFromSharedPreferences(this);
            model.settings = settings;
            model.usageStats = new UsageStats();
            // model.settings is assigned just above, so loadSettings fills the same object that
            // the settings field holds.
            model.loadSettings(this);
            model.usageStats.loadFromPreferences(this);
            // new Handler() created on the main thread posts to the main looper, so this runnable
            // runs after onCreate returns. The bookmark check can therefore show its alerts from a
            // fully created activity, and fireBookmarksChanged reports the cleaned list.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    model.filterBookmarks.loadFromSharedPreferences(PapActivity.this);
                    checkBookmarksValid();
                    model.fireBookmarksChanged();
                }
            });
        } catch (OutOfMemoryError oom) {
            alert(getString(R.string.error_out_of_memory_unrecoverable));
        }
    }

    // Runs only with the new billing flow. Owned purchases reach handlePurchase, including those
    // re-reported by queryPurchases in onResume, so the unlock steps must be safe to repeat.
    protected void initIAP() {
        if (model.settings.useNewBilling) {
            iapHandler = new DefaultIAPHandler(this) {
                @Override
                public void handlePurchase(Purchase purchase, boolean newPurchase) {
                    // For PRO, the model is switched to pro mode every time the purchase is
                    // reported, while the analytics event and the alert fire only for a new
                    // purchase.
                    if (purchase.getSkus().contains(SKU_PRO)) {
                        if (newPurchase) {
                            sendGoogleAnalyticsEvent(GA_IAP, GA_PURCHASED_PRO, null);
                            alert(PapActivity.this.getString(R.string.main_iap_pro_notification));
                        }
                        model.enableProAppMode(true);
                    } else {
                        if (newPurchase) {
                            for (String sku : purchase.getSkus()) {
                                acknowledgeIAP(sku);
                            }
                        }
                        for (String sku : purchase.getSkus()) {
                            model.enableIAP(sku);
                        }
                    }
                }

                @Override
                public void handleItemAlreadyOwned(String sku) {
                    if (SKU_PRO.equals(sku)) {
                        model.enableProAppMode(true);
                        alert("Item already owned - PRO unlocked.");
                    } else {
                        alert(R.string.purchase_item_already_owned);
                    }
                }

            };
            // The handler is initialized with App's SKU list before it is started; onDestroy stops
            // it under the same useNewBilling condition.
            iapHandler.init(this, getApp().getSKUs());
            iapHandler.start();
        }
    }

    // Gives the Bitmaps utility a context for the bitmap loading and scaling calls used later in
    // this activity.
    protected void initBitmaps() {
        Bitmaps.setContext(this);
    }

    // Does nothing while collectData is false; onSharedPreferenceChanged calls it again once the
    // preference turns data collection on.
    protected void initAnalytics() {
        if (!model.settings.collectData) {
            return;
        }
        app.useFirebaseRatherThanGoogleAnalytics();
    }

    // Takes the picture from the intent's data URI first, and otherwise from the EXTRA_STREAM
    // extra, which share intents use. The picture is loaded in Reset mode and counted as an intent
    // load.
    protected void handleIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri == null) {
                final Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Bundle.get returns Object, so the extra is cast to Uri.
                    uri =  (Uri) extras.get(Intent.EXTRA_STREAM);
                }
            }
            if (uri != null) {
                loadImageFromURI(uri, Model.LoadMode.Reset);
                model.usageStats.imageLoad(this);
                sendGoogleAnalyticsEvent(GA_SOURCE_IMAGE, GA_LOAD, "intent");
            }

        }
    }

    // Sets up Volley with a 1 MB disk cache in the app cache directory and an HttpURLConnection
    // stack, starts its dispatch threads, then initializes the global image loader with default
    // options.
    protected void initNetwork() {
        // Instantiate the cache
        com.android.volley.Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap

        // Set up the network to use HttpURLConnection as the HTTP client.
        BasicNetwork network = new BasicNetwork(new HurlStack());

        // Instantiate the RequestQueue with the cache and network.
        requestQueue = new RequestQueue(cache, network);

        // Start the queue
        requestQueue.start();

        // The intro loads the server's background picture with the image loader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
    }

    protected void initCrashReport() {
    }

    // Paired with deleteObserver in onStop, so the activity gets no model messages while it is
    // stopped; the earlier addObserver in onCreate makes this a duplicate that Observable ignores.
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "@@@@@@@@@@ add MAinActivity observer");
        getModel().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "@@@@@@@@@@ del MAinActivity observer");
        getModel().deleteObserver(this);
    }

    // Pauses evaluation and the GL worker while the screen is hidden; onResume restarts both, in
    // reverse order.
    @Override
    public void onPause() {
        super.onPause();
        model.mEvaluator.pause();
        GLFrameBufferWorker.stop();
        // Clearing this field ends TaskMonitor.run's loop after its current sleep.
        monitorThread = null;
    }

    // GLFrameBufferWorker starts before the evaluator resumes, the reverse of the order in
    // onPause.
    @Override
    public void onResume() {
        Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$ PapActivity.onResume model=" + model);
        super.onResume();
        GLFrameBufferWorker.start(this);
        model.mEvaluator.resume();
        // Zero here makes the ad time check due again after each resume.
        getModel().usageStats.timeOfNextAd = 0;
        if (iapHandler != null) {
            // queryPurchases re-reports owned items to handlePurchase, so an unlock made while the
            // activity was away is applied here.
            iapHandler.queryPurchases();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "%%%%%%%%%%%%%%%%%%%%%%%%% onLowMemory!!!");
    }

    // Stops billing only when initIAP created it, since iapHandler stays null otherwise.
    @Override
    public void onDestroy() {
        if (model.settings.useNewBilling) {
            iapHandler.stop();
        }
        super.onDestroy();
    }

    // Returns true only when Google Play services report SUCCESS; any other status, such as
    // missing or outdated, gives false.
    private boolean checkPlayServices() {
        // Check Google Play Services availability
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    // A delayed variant of runOnUiThread: each call starts a new thread that sleeps for delay
    // milliseconds and then posts the action. It cannot be cancelled, so launchComputeTask checks
    // inside the action whether the task it was queued for is still current.
    public void runOnUiThread(final Runnable action, final long delay) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // An interrupt cuts the wait short; the action is still posted.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                }
                runOnUiThread(action);
            }
        }.start();
    }

    // Returns early when App forces analytics off; otherwise it only calls
    // app.useFirebaseRatherThanGoogleAnalytics.
    public void sendGoogleAnalyticsScreenView(String page) {
        if (app.forceNoAnalytics()) {
            return;
        }
        app.useFirebaseRatherThanGoogleAnalytics();
    }

    // Passes a null value to the four-argument overload, which checks forceNoAnalytics again
    // before doing anything.
    public void sendGoogleAnalyticsEvent(String category, String action, String label) {
        if (app.forceNoAnalytics()) {
            return;
        }
        sendGoogleAnalyticsEvent(category, action, label, null);
    }

    // Same switch check as the other analytics methods, then the same single call on App.
    public void sendGoogleAnalyticsEvent(String category, String action, String label, Integer value) {
        if (app.forceNoAnalytics()) {
            return;
        }
        app.useFirebaseRatherThanGoogleAnalytics();
    }

    public void sendGoogleAnalyticsException(Throwable throwable, boolean fatal) {
        if (app.forceNoAnalytics()) {
            return;
        }
        app.useFirebaseRatherThanGoogleAnalytics();
    }

    // Tries the store app's market: link first; with no activity for that scheme,
    // ActivityNotFoundException falls back to the store's web page for the same package id.
    public void rateApp() {
        final String appName = getPackageName();
        final Uri marketUri = Uri.parse("market://details?id=" + appName);
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        // This fallback starts a browser intent; it is the only error handled here.
        try {
            startActivity(rateAppIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
        }
    }

    // Same two-step market then web fallback as rateApp, but for any package name.
    public void showApp(String appName) {
        final Uri marketUri = Uri.parse("market://details?id=" + appName);
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(rateAppIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName)));
        }
    }

    // launchOrshowApp receives both referrer strings, and a non-null menu item selects the "menu"
    // variant. Example: an app name "Pap Lab" loses its whitespace to give
    // "&referrer=utm_source%3DPapLab%26utm_medium%3Dmenu".
    public void showMosaicArtLab(MenuItem mi) {
        launchOrshowApp(mi != null, "com.bravotec.mosaic", "com.bravotec.mosaic.gui.MosaicActivity",
                "&referrer=utm_source%3D" + Strings.removeWhiteSpace(AndroidUtils.getApplicationName(this)) + "%26utm_medium%3Dpopup",
                "&referrer=utm_source%3D" + Strings.removeWhiteSpace(AndroidUtils.getApplicationName(this)) + "%26utm_medium%3Dmenu");
    }

    public void show8BitPhotoLab(MenuItem mi) {
        launchOrshowApp(mi != null, "com.bravotec.ebp", "com.bravotec.ebp.ui.MainActivity",
                "&referrer=utm_source%3D" + Strings.removeWhiteSpace(AndroidUtils.getApplicationName(this)) + "%26utm_medium%3Dpopup",
                "&referrer=utm_source%3D" + Strings.removeWhiteSpace(AndroidUtils.getApplicationName(this)) + "%26utm_medium%3Dmenu");
    }

    public void showMirrorLab(MenuItem mi) {
        launchOrshowApp(mi != null, "com.eltavio.mirror", "com.eltavio.mirror.MirrorActivity",
                "&referrer=utm_source%3D" + Strings.removeWhiteSpace(AndroidUtils.getApplicationName(this)) + "%26utm_medium%3Dpopup",
                "&referrer=utm_source%3D" + Strings.removeWhiteSpace(AndroidUtils.getApplicationName(this)) + "%26utm_medium%3Dmenu");
    }

    public void showChromaLab(MenuItem mi) {
        launchOrshowApp(mi != null, "com.bravotec.chroma", "com.bravotec.chroma.ChromaActivity",
                "&referrer=utm_source%3D" + Strings.removeWhiteSpace(AndroidUtils.getApplicationName(this)) + "%26utm_medium%3Dpopup",
                "&referrer=utm_source%3D" + Strings.removeWhiteSpace(AndroidUtils.getApplicationName(this)) + "%26utm_medium%3Dmenu");
    }

    public void showGlitchLab(MenuItem mi) {
        launchOrshowApp(mi != null, "com.bravotec.glitch", "com.bravotec.glitch.GlitchActivity",
                "&referrer=utm_source%3D" + Strings.removeWhiteSpace(AndroidUtils.getApplicationName(this)) + "%26utm_medium%3Dpopup",
                "&referrer=utm_source%3D" + Strings.removeWhiteSpace(AndroidUtils.getApplicationName(this)) + "%26utm_medium%3Dmenu");
    }

    // Appends queryString, such as a referrer, to both the market: link and the web fallback, so
    // the store page gets it either way.
    public void showApp(String appName, String queryString) {
        final Uri marketUri = Uri.parse("market://details?id=" + appName + queryString);
        final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            startActivity(rateAppIntent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appName + queryString)));
        }
    }


    // Points the intent at the Instagram app with the /_u/ profile path; when no activity in that
    // package can handle it, the profile opens as a plain web URL instead.
    public void showInstagramUserAccount(String username) {
        Uri uri = Uri.parse("http://instagram.com/_u/" + username);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.instagram.android");

        if (AndroidUtils.isIntentAvailable(this, intent)) {
            startActivity(intent);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + username)));
        }
    }

    // Opens any URL with ACTION_VIEW and leaves the choice of handler to the system.
    public void showYoutube(String url) {
        final Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    // Compresses the export bitmap to JPEG in memory, writes it to a fixed file in the share
    // directory (replacing the previous one), and sends it through FileProvider. When both names
    // are given the intent is aimed at that activity; otherwise the chooser lists every handler.
    public void shareResult(String packageName, String activityName) {
        // The share is counted before the null check, so the statistics also count attempts made
        // with no result to share.
        model.usageStats.imageShare(this);
        if (model.resultBitmap == null) {
            return;
        }
        final Bitmap bitmap = model.getBitmapForExport();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Both names are needed to set an explicit component; with either one null, the intent
        // stays implicit.
        if (packageName != null && activityName != null) {
            shareIntent.setClassName(packageName, activityName);
        }
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_TEXT, app.getAppHashTag());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // jpegShareQuality from settings sets the JPEG quality, from 0 to 100, for shared images.
        bitmap.compress(Bitmap.CompressFormat.JPEG, model.settings.jpegShareQuality, baos);

        // Using the same file name every time means each share overwrites the previous exported
        // image.
        final File dir = Model.getShareDir(this);
        final File f = new File(dir, Constants.SHARE_FILENAME + ".jpg");
        FileOutputStream fo = null;
        try {
            f.createNewFile();
            fo = new FileOutputStream(f);
            fo.write(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fo != null) fo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The authority is the application id plus ".provider"; it must match the FileProvider
        // declared for the app, or getUriForFile throws.
        Uri capturedPictures = FileProvider.getUriForFile(this, app.getApplicationId() + ".provider", f);
        shareIntent.putExtra(Intent.EXTRA_STREAM, capturedPictures);
        startActivity(Intent.createChooser(shareIntent, "Share Image"));
    }

    // An installed target app gets the current result shared straight to the named activity, or is
    // launched when no result exists. A missing app opens its store page with the referrer for
    // where the request came from, and only that path sends an analytics event.
    public void launchOrshowApp(boolean fromMenu, String pname, String aname, String withPopupFrom, String if_from_menu) {
        // A non-null resultBitmap means there is something to share, so the target activity
        // receives it instead of simply starting.
        if (AndroidUtils.isPackageInstalled(this, pname)) {
            if (model.resultBitmap != null) {
                shareResult(pname, aname);
            } else {
                startActivity(getPackageManager().getLaunchIntentForPackage(pname));
            }
        } else {
            // fromMenu picks between the two referrer suffixes built by the callers.
            if (fromMenu) {
                showApp(pname, if_from_menu);
            } else {
                showApp(pname, withPopupFrom);
            }
            sendGoogleAnalyticsEvent(GA_ACTION, "showPane2 " + pname, Boolean.toString(fromMenu));
        }
    }

    // Blocks the screen with a non-cancelable spinner; the field keeps it for dismissWaitDialog.
    public void showWaitDialog(String s) {
        progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(s);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    // Skipped while finishing, because the dialog goes away with the window.
    public void dismissWaitDialog() {
        if (isFinishing()) {
            return;
        }
        progressDialog.dismiss();
        progressDialog = null;
    }

    // The Yes and No answers write true or false to the "analytics" preference through
    // AndroidUtils.setDefaultPreference.
    public void proposeAnalytics() {
        if (app.forceNoAnalytics()) {
            return;
        }
        proposeAction(getString(R.string.propose_analytics_title),
                getString(R.string.propose_analytics_text),
                getString(R.string.general_yes),
                getString(R.string.general_no),
                new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtils.setDefaultPreference(PapActivity.this, "analytics", true);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        AndroidUtils.setDefaultPreference(PapActivity.this, "analytics", false);
                    }
                });
    }

    // Reads the privacy text from assets as HTML and shows it in a notice dialog.
    public void showPrivacyNotice() {
        final String html = AndroidUtils.assetToString(this, "text/privacy_en.html");
        AndroidUtils.showHtmlNotice(this, html);
    }

    // Same choice as proposeAnalytics, but the message includes a link that opens the privacy
    // notice; the local dialog shadows the alertDialog field, so isAlertShown does not see it.
    public void proposeAnalyticsWithPrivacy() {
        if (app.forceNoAnalytics()) {
            return;
        }
        // makeClickableBetweenHash turns a marked part of the string resource into a link that
        // runs showPrivacyNotice.
        final CharSequence message = AndroidUtils.makeClickableBetweenHash(getString(R.string.propose_analytics_with_privacy_text),
                new Runnable() {
                    @Override
                    public void run() {
                        showPrivacyNotice();
                    }
                });
        View popup = LayoutInflater.from(this).inflate(R.layout.basic_text_dialog, null);

        TextView v = (TextView) popup.findViewById(R.id.text);
        v.setText(message);
        // LinkMovementMethod lets the clickable span receive taps, and the transparent highlight
        // stops the tapped link from showing a colored box.
        v.setMovementMethod(LinkMovementMethod.getInstance());
        v.setHighlightColor(Color.TRANSPARENT);

        // The buttons store true or false under the "analytics" preference, the same as
        // proposeAnalytics.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.propose_analytics_title))
                .setView(popup)
                .setPositiveButton(getString(R.string.general_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AndroidUtils.setDefaultPreference(PapActivity.this, "analytics", true);
                            }
                        })
                .setNegativeButton(getString(R.string.general_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AndroidUtils.setDefaultPreference(PapActivity.this, "analytics", false);
                            }
                        }).create();
        alertDialog.show();
    }

    // Only dialogs created by alert() are tracked, so other dialogs in this class don't count as
    // shown.
    public boolean isAlertShown() {
        return alertDialog != null && alertDialog.isShowing();
    }

    // Lets background threads, such as task callbacks and the memory-manager fallback, raise an
    // alert on the UI thread.
    public void postAlert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert(message);
            }
        });
    }

    // Returns early while finishing, because a dialog can't be shown for a window that is closing.
    public void alert(String message) {
        if (isFinishing()) {
            return;
        }
        try {
            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setMessage(message);
            bld.setNeutralButton(getString(R.string.general_OK), null);
            Log.d(TAG, "Showing alert dialog: " + message);
            // The field is overwritten on each call, so isAlertShown reflects only the latest
            // alert.
            alertDialog = bld.create();
            alertDialog.show();
        } catch (Throwable t) {
            Crash.logException(t);
        }
    }


    public void toast(String message) {
        toastShort(message);
    }

    // Logs the message as an error and shows it with the localized complaint prefix.
    public void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
        alert(getString(R.string.main_complain_prefix) + " " + message);
    }

    // Posts to the UI thread, so save and share tasks can call it from their background threads.
    public void toastShort(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PapActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void toastLong(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PapActivity.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Runs the action on the caller's thread. OutOfMemoryError triggers a GC and an out-of-memory
    // dialog; any other Throwable prints its stack trace and shows its message. Both dialogs are
    // posted to the UI thread and skipped if the activity is finishing.
    @SuppressWarnings("ConstantConditions")
    public void handleUserRequest(Runnable action) {
        try {
            action.run();
        } catch (OutOfMemoryError oom) {
            System.gc();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(PapActivity.this)
                                .setTitle(getString(R.string.error_out_of_memory_title))
                                .setMessage(getString(R.string.error_out_of_memory_text))
                                .setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Nothing
                                    }
                                })
                                .show();
                    }
                }
            });
        } catch (final Throwable t) {
            // Other failures show the unexpected-error text followed by " : " and the throwable's
            // message.
            t.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(PapActivity.this)
                                .setTitle(getString(R.string.unexpected_error_title))
                                .setMessage(getString(R.string.unexpected_error_text) + " : " + t.getMessage())
                                .setPositiveButton(getString(R.string.general_OK), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Nothing
                                    }
                                })
                                .show();
                    }
                }
            });
        }
    }

    // Uses the Confirm and Cancel labels; Cancel does nothing.
    public void proposeAction(String title, String message, final Runnable action) {
        proposeAction(title, message, getString(R.string.general_confirm), getString(R.string.general_cancel), action);
    }

    // Uses the Yes and No labels; No does nothing.
    public void proposeYesNoAction(String title, String message, final Runnable action) {
        proposeAction(title, message, getString(R.string.general_yes), getString(R.string.general_no), action);
    }

    // Builds the dialog on the UI thread, so callers on any thread can use it; only the positive
    // button runs the action.
    public void proposeAction(final String title, final String message, final String confirmBtn, final String cancelBtn, final Runnable action) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(PapActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirmBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                action.run();
                            }
                        })
                        .setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Nothing
                            }
                        }).create().show();
            }
        });
    }

    // Like the five-argument form, but the negative button runs cancel, which therefore must not
    // be null.
    public void proposeAction(final String title, final String message, final String confirmBtn, final String cancelBtn, final Runnable action, final Runnable cancel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(PapActivity.this)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(confirmBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                action.run();
                            }
                        })
                        .setNegativeButton(cancelBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                cancel.run();
                            }
                        }).create().show();
            }
        });
    }

    // Does nothing when App reports no recent picture path.
    public void pickRecentPicture() {
        final String latestPicturePath = app.getRecentPicturePath();
        if (latestPicturePath != null) {
            pickRecentPicture(latestPicturePath);
        }
    }

    // The path is wrapped as a file URI and loaded in Reset mode, counted as an image load with
    // the "recent" label.
    public void pickRecentPicture(String picturePath) {
        loadImageFromURI(Uri.fromFile(new File(picturePath)), Model.LoadMode.Reset);
        model.usageStats.imageLoad(this);
        sendGoogleAnalyticsEvent(GA_SOURCE_IMAGE, GA_LOAD, "recent");
    }

    // A null target size leaves the choice of size to Model.loadImage.
    protected void loadImageFromURI(final Uri uri, final Model.LoadMode loadMode) {
        loadImageFromURI(uri, loadMode, null);
    }

    protected void loadImageFromURI(final Uri uri, final Model.LoadMode loadMode, final Integer overrideTargetSize) {
        Log.d(TAG, "############## loadImageFromURI : " + uri);
        model.loadImage(this, uri, loadMode, overrideTargetSize);
    }

    // Same arguments as loadImageFromURI, but sent to Model.loadImageSilent.
    protected void loadImageFromURISilent(final Uri uri, final Model.LoadMode loadMode, final Integer overrideTargetSize) {
        Log.d(TAG, "############## loadImageFromURI : " + uri);
        model.loadImageSilent(this, uri, loadMode, overrideTargetSize);
    }

    // Evaluates on the "vignettes" queue with the output capped at maxOutputPixelCount. Partial
    // and final values reach the callback as raw objects, and errors as the message string, so the
    // callback has to check what type it received.
    public void computeBitmap(final Filter filter, final Function1 callback) {
        final MultithreadedEvaluator mEvaluator = getModel().mEvaluator;
        final EvalContext evalContext = new EvalContext(this, null);
        evalContext.dataProvider = model.dataProvider;
        evalContext.cache = mEvaluator.getCache();
        evalContext.maxBitmapSize = model.settings.maxOutputPixelCount;
        evalContext.preview = true;
        mEvaluator.eval(filter, "vignettes", evalContext, new MultithreadedEvaluator.EvalListener() {
            @Override
            public void onEvalResult(Filter filter, String queueName, Value result) {
                callback.eval(result.getValue());
            }

            @Override
            public void onEvalPartialResult(Filter filter, String queueName, Value result) {
                callback.eval(result.getValue());
            }

            @Override
            public void onEvalError(Filter filter, String queueName, String message) {
                callback.eval(message);
            }
        });

    }

    // Uses the settings' maxOutputPixelCount as the size cap and drops errors, since no error
    // callback is given.
    public void withBitmap(final Filter filter, final TypedThunk2<Filter, Bitmap> callback) {
        withBitmap(filter, callback, null);
    }

    public void withBitmap(final Filter filter, final TypedThunk2<Filter, Bitmap> callback, final TypedThunk2<Filter, String> errorCallback) {
        withBitmap(filter, model.settings.maxOutputPixelCount, callback, errorCallback);
    }

    // Runs in preview mode on the "vignettes" queue. A Bitmap result is passed on as it is, and a
    // ScaledBitmap is unwrapped to its bitmap. Any other value, or an evaluation error, goes to
    // errorCallback only when one is given; otherwise it is dropped. Partial results can fire the
    // callback several times before the final one.
    public void withBitmap(final Filter filter, final int desiredFinalBitmapPixelCount, final TypedThunk2<Filter, Bitmap> callback, final TypedThunk2<Filter, String> errorCallback) {
        final MultithreadedEvaluator mEvaluator = getModel().mEvaluator;
        final EvalContext evalContext = new EvalContext(this, null);
        evalContext.dataProvider = model.dataProvider;
        evalContext.cache = mEvaluator.getCache();
        evalContext.maxBitmapSize = desiredFinalBitmapPixelCount;
        evalContext.preview = true;
        mEvaluator.eval(filter, "vignettes", evalContext, new MultithreadedEvaluator.EvalListener() {
            @Override
            public void onEvalResult(Filter filter, String queueName, Value result) {
                // Partial and final results share the same unwrapping; only the error text differs
                // between the two handlers.
                if (result.getValue() instanceof Bitmap) {
                    callback.eval(filter, (Bitmap) result.getValue());
                } else if (result.getValue() instanceof ScaledBitmap) {
                    callback.eval(filter, ((ScaledBitmap) result.getValue()).bitmap);
                } else if (errorCallback != null) {
                    errorCallback.eval(filter, "result not a bitmap:" + result.getValue());
                }
            }

            @Override
            public void onEvalPartialResult(Filter filter, String queueName, Value result) {
                if (result.getValue() instanceof Bitmap) {
                    callback.eval(filter, (Bitmap) result.getValue());
                } else if (result.getValue() instanceof ScaledBitmap) {
                    callback.eval(filter, ((ScaledBitmap) result.getValue()).bitmap);
                } else if (errorCallback != null) {
                    errorCallback.eval(filter, "partial result not a bitmap:" + result.getValue());
                }
            }

            @Override
            public void onEvalError(Filter filter, String queueName, String message) {
                if (errorCallback != null) {
                    errorCallback.eval(filter, message);
                }
            }
        });
    }

    // Builds a preview sized for the given screen dimensions; the listener passes final values and
    // error messages to the callback.
    public void computePreviewBitmap(final Filter filter, final int screenWidth, final int screenHeight, final Function1 callback) {
        final MultithreadedEvaluator mEvaluator = getModel().mEvaluator;
        final String queueName;
        final EvalContext evalContext;
        // With singleEvalQueue, previews share the "main" queue and the default context (which has
        // the memory manager) with full renders; otherwise they use a plain context on
        // "vignettes".
        if (getSettings().singleEvalQueue) {
            evalContext = getDefaultEvalContext(null);
            queueName = "main";
        } else {
            evalContext = new EvalContext(this, null);
            queueName = "vignettes";
        }
        evalContext.dataProvider = model.dataProvider;
        evalContext.cache = mEvaluator.getCache();
        // The evaluator picks the size cap from the screen size, rather than using
        // maxOutputPixelCount.
        evalContext.maxBitmapSize = mEvaluator.getRecommendedMaxBitmapSize(screenWidth, screenHeight);
        evalContext.preview = true;
        // A failure raised by eval itself is only logged with the filter's description, and the
        // callback is not called.
        try {
            mEvaluator.eval(filter, queueName, evalContext, new MultithreadedEvaluator.EvalListener() {
                @Override
                public void onEvalResult(Filter filter, String queueName, Value result) {
                    callback.eval(result.getValue());
                }

                @Override
                public void onEvalError(Filter filter, String queueName, String message) {
                    callback.eval(message);
                }
            });
        } catch (Exception err) {
            // filter.out() gives a text form of the filter for the log.
            Log.e(TAG, "Error computing preview for filter: " + filter.out());
            err.printStackTrace();
        }

    }

    public void computeBitmap(final Filter filter, final Object options) {
        computeBitmap(filter, options, null);
    }

    // Renders the result filter on the "main" queue through a Task and publishes each bitmap to
    // the model. Each call replaces nextTask, and the block at the end decides under taskMutex
    // whether it starts now or waits.
    public void computeBitmap(final Filter filter, final Object options, final FilterBasedProgressiveInteraction progressiveInteraction) {
        // Variable filters are not rendered at all, and nextTask is left unchanged.
        if (filter.isVariable()) {
            return;
        }
        // Defaults to 2; a HashMap of options can override it with its "PRIORITY" entry. This
        // value only controls preemption in the launch check below.
        int priority2Use = 2;
        if (options instanceof HashMap) {
            priority2Use = ((HashMap<String, Integer>) options).get("PRIORITY");
        }
        // Replacing nextTask drops any earlier request that has not started, so only the most
        // recent request waits.
        nextTask = new Task() {
            // Inside the anonymous listener, this means the listener, so the task keeps a
            // reference to itself for the taskNext calls.
            Task self = this;

            @Override
            public void onCancel(String reason) {
                // BackgroundTask reports the "OOM_ERROR" reason; the alert is posted because this
                // callback may run off the UI thread.
                if ("OOM_ERROR".equals(reason)) {
                    postAlert(getString(R.string.error_out_of_memory_text));
                }
            }

            @Override
            public void run() {
                // Evaluation progress from 0 to 1 is forwarded to the activity's progress view.
                addListener(new Listener() {
                    @Override
                    public void notifyProgress(float progress) {
                        PapActivity.this.setProgress(progress);
                    }

                    @Override
                    public void notifyError(String error) {

                    }
                });
                // The priority is set under taskMutex, so the comparison in onEvalPartialResult
                // sees a settled value.
                synchronized (taskMutex) {
                    setPriority(priority);
                }

                try {
                    // Only renders with a positive priority are counted as user-made in analytics.
                    if (priority > 0) {
                        sendGoogleAnalyticsEvent(GA_FILTERS, GA_MAKE, "");
                    }
                    // Ties the context to this task and adds the memory manager and the output
                    // size cap; the progressive interaction is attached next.
                    final EvalContext evalContext = getDefaultEvalContext(this);
                    evalContext.interaction = progressiveInteraction;
                    model.mEvaluator.eval(filter, "main", evalContext, new MultithreadedEvaluator.EvalListener() {
                        @Override
                        public void onEvalResult(Filter filter, String queueName, Value result) {
                            model.usageStats.filterRun(PapActivity.this);
                            final Bitmap b;
                            // A Bitmap or ScaledBitmap becomes the model's result before
                            // taskNext(self) frees the slot, so observers see the new picture
                            // before the next task starts.
                            if (result.getValue() instanceof Bitmap) {
                                b = (Bitmap) result.getValue();
                                getModel().setResult(b);
                                taskNext(self);
                            } else if (result.getValue() instanceof ScaledBitmap) {
                                b = ((ScaledBitmap) result.getValue()).bitmap;
                                getModel().setResult(b);
                                taskNext(self);
                            } else if (result.getValue() instanceof ProgressiveState && evalContext.interaction != null) {
                                final ProgressiveState state = (ProgressiveState) result.getValue();
                                progressiveInteraction.setState(state);
                                if (state.result != null) {
                                    getModel().setResult(state.result);
                                }
                                b = null;
                                taskNext(self);
                            } else {
                                b = null;
                                Log.d(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!! compute did not return a bitmap: " + result.getValue());
                            }
                            // Source properties are computed only for plain bitmap results, keyed
                            // by the result's SHA1; for progressive results b stays null, so this
                            // step is skipped.
                            if (b != null) {
                                model.computeSourceProperties(result.getSHA1(), b);
                            }
                        }

                        @Override
                        public void onEvalPartialResult(Filter filter, String queueName, Value result) {
                            model.usageStats.filterRun(PapActivity.this);
                            // Intermediate ScaledBitmaps are shown at once, so long renders update
                            // the picture while they progress.
                            if (result.getValue() instanceof ScaledBitmap) {
                                getModel().setResult(((ScaledBitmap) result.getValue()).bitmap);
                            }
                            // Preemption point: if the waiting task has a higher priority, this
                            // task cancels itself and hands over the slot. Example: running at
                            // priority 1 with a priority-2 request waiting, the next partial
                            // result cancels the current task and launches the waiting one.
                            synchronized (taskMutex) {
                                if (nextTask != null && nextTask.getPriority() > getPriority()) {
                                    cancel();
                                    taskNext(self);
                                }
                            }
                        }

                        @Override
                        public void onEvalError(Filter filter, String queueName, final String message) {
                            // An error ends this task and starts any waiting one; only messages
                            // beginning with "Unexpected" reach the user.
                            cancel();
                            taskNext(self);
                            if (message.startsWith("Unexpected")) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skipped when an alert() dialog is already on screen, so
                                        // a burst of errors shows a single dialog.
                                        if (!isAlertShown()) {
                                            alert(message);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } catch (final TaskCanceledException e) {
                    // Do nothing
                }
            }
        };

        // An empty slot launches the new task at once. Otherwise the running task is cancelled and
        // replaced when priority2Use is at least 1 or above the running priority. Example:
        // priority2Use 0 against a running priority 0 waits in nextTask until taskNext; against a
        // running priority of -1 it preempts.
        synchronized (taskMutex) {
            if (computeTask == null) {
                launchComputeTask();
            } else {
                if (nextTask != null && (priority2Use >= 1 || priority2Use > computeTask.getPriority())) {
                    computeTask.cancel();
                    launchComputeTask();
                }
            }
        }
    }

    // Unlike the preview contexts, this one carries the memory manager and the given task; it sets
    // no preview flag, and its size cap is maxOutputPixelCount.
    public EvalContext getDefaultEvalContext(final Task task) {
        final EvalContext eval = new com.bravotec.paplib.filter.EvalContext(PapActivity.this, task);
        eval.dataProvider = model.dataProvider;
        eval.cache = model.mEvaluator.getCache();
        eval.memoryManager = getMemoryManager();
        eval.maxBitmapSize = model.settings.maxOutputPixelCount;
        return eval;
    }

    /**
     * Hides progress and launches the next pending task, if any.
     */
    private void taskNext() {
        // Unlike taskNext(Task), this clears whichever task is current without checking who calls
        // it.
        synchronized (taskMutex) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
            // Cleared before launchComputeTask, which moves nextTask into this slot.
            computeTask = null;
            if (nextTask != null) {
                launchComputeTask();
            }
        }
    }

    /**
     * Check that this is still the latest compute task.
     */
    private void taskNext(Task task) {
        synchronized (taskMutex) {
            // A cancelled task whose result comes in after its replacement started must not clear
            // the replacement's slot.
            if (task != computeTask) {
                // we have been replaced by another task
                return;
            }
            // The hide is posted to the UI thread; a delayed show queued for this task checks
            // computeTask again, so it can't bring the bar back.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
            // Setting this to null before launching lets launchComputeTask move nextTask into the
            // slot, or leave it empty.
            computeTask = null;
            if (nextTask != null) {
                launchComputeTask();
            }
        }
    }

    // Every caller in this class holds taskMutex when calling this method. It moves nextTask into
    // computeTask, queues a delayed progress display, and starts a BackgroundTask for the new
    // task.
    private void launchComputeTask() {
        // Captured before the swap below, so the delayed runnable compares against the task being
        // launched now.
        final Task computeTaskAtThatTime = nextTask;
        // Example: a task launched at t=0 that ends at 300 ms has left computeTask before the 500
        // ms check, so the progress bar stays hidden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (taskMutex) {
                    if (computeTask == computeTaskAtThatTime) {
                        // only display progress if the task
                        // was still the same as computed before we've been called.
                        // This prevents displaying progress for short-lived tasks that have
                        // been cancelled.
                        progress.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, DELAY_BEFORE_SHOWING_PROGRESS_IN_MS);
        // The bar is reset on every launch, including when nothing is pending and the slot stays
        // empty.
        progress.setProgress(0);

        // nextTask is cleared here, so the next computeBitmap call fills an empty pending slot.
        computeTask = nextTask;
        nextTask = null;

        // When nothing was pending, the slot simply stays empty, and the delayed runnable above
        // then sees a null task.
        if (computeTask == null) {
            return;
        }
        // BackgroundTask runs the Task with App's rendering text; Task.run then calls the
        // evaluator.
        final BackgroundTask task = new BackgroundTask(this, computeTask, app.getRenderingText());
        task.execute();
    }

    // True only when no task is running and none is waiting, read under taskMutex.
    public boolean notComputing() {
        synchronized (taskMutex) {
            return computeTask == null && nextTask == null;
        }
    }

    // Each change to the result filter starts a new thread, so priority updates and task setup
    // happen off the UI thread. Inside MemoryManager.attempt, with the argument 2, it refreshes
    // cache priorities and then calls computeBitmap, passing the progressive interaction when the
    // model has one.
    public void initResultFilterHandling() {
        model.resultFilter.addListener(new FilterListener() {
            @Override
            public void onChange(final Filter filter, final Object options) {
                // updateFilterPriorities is synchronized on the activity, so overlapping change
                // threads take turns there.
                new Thread() {
                    @Override
                    public void run() {
                        // The runnable given after the argument 2 posts the unrecoverable
                        // out-of-memory alert when MemoryManager invokes it.
                        getMemoryManager().attempt(new TypedFunction0<Object>() {
                            @Override
                            public Object eval() {
                                updateFilterPriorities();
                                // Only a FilterBasedProgressiveInteraction is passed on; any other
                                // interaction type renders the plain way.
                                if (model.interaction instanceof FilterBasedProgressiveInteraction) {
                                    final FilterBasedProgressiveInteraction fbpi = (FilterBasedProgressiveInteraction) model.interaction;
                                    computeBitmap(filter, options, fbpi);
                                } else {
                                    computeBitmap(filter, options);
                                }
                                return null;
                            }
                        }, 2, new Runnable() {
                            @Override
                            public void run() {
                                postAlert(getString(R.string.error_out_of_memory_unrecoverable));
                            }
                        });
                    }
                }.start();
            }
        });
    }

    // Empties the filter cache and re-renders the current result filter, unless it is missing or
    // variable.
    public void clearCacheAndRecomputeResult() {
        getFilterCache().clear();
        if (model.resultFilter != null && !model.resultFilter.isVariable()) {
            // Filter.PRIORITY_1 is passed as options; computeBitmap reads a priority from it only
            // when it is a HashMap.
            computeBitmap(model.resultFilter, Filter.PRIORITY_1);
        }
    }

    /**
     * Update the priorities of filters in the cache based on the current result filter.
     */
    protected synchronized void updateFilterPriorities() {
        // Requires a result filter and a UsageCache; any other cache type has no special
        // priorities to set.
        if (model.resultFilter == null || !(model.mEvaluator.getCache() instanceof UsageCache)) {
            return;
        }
        UsageCache cache = (UsageCache) model.mEvaluator.getCache();
        // Earlier special priorities are dropped first, so only the current tree stays boosted.
        cache.clearSpecialPriorities();
        cacheHitCounter = new Counter();
        updateFilterPrioritiesLogStr = "";
        recurseFilterTreeAndUpdatePriorities(cache, model.resultFilter, 0);
    }

    // Walks the filter tree depth-first and boosts cached ImageFilter results by their place in
    // it. The depth counts only non-Identity filters on the path, this one included, so Identity
    // nodes are passed through without adding a level. Null children end the walk on that branch.
    protected void recurseFilterTreeAndUpdatePriorities(UsageCache cache, Filter filter, int depth) {
        if (filter == null) {
            return;
        }
        // Example: root Blend at depth 1, its ImageFilter argument A at depth 2 gets 100000, and
        // A's own ImageFilter argument at depth 3 gets 10000; an ImageFilter root sits at depth 1
        // and gets 10000.
        if (!(filter instanceof Identity)) {
            depth++;
            if (filter instanceof ImageFilter) {
                // Filters at depth 2 are the direct inputs of the root; the other ImageFilters get
                // the lower boost.
                if (depth == 2) {
                    cache.setSpecialPriority(filter.getSHA1(), 100000.0);
                    // Prepending puts deeper filters first in the log line, each as type,
                    // abbreviated SHA1 and boost.
                    updateFilterPrioritiesLogStr = MultithreadedEvaluator.debugGetFilterType(filter) + "[" + MultithreadedEvaluator.getAbbreviatedSHA1(filter.getSHA1()) + "]-100000 " + updateFilterPrioritiesLogStr;

                    // Special: preview sized entries
                    for (int size : model.mEvaluator.getPreviewSizes()) {
                        // Each size-capped variant of this filter's SHA1 gets the same boost, so
                        // preview-sized cache entries of the main inputs are kept too.
                        final String SHA1 = MultithreadedEvaluator.getSizeCapSHA1(filter.getSHA1(), size);
                        cache.setSpecialPriority(SHA1, 100000.0);
                    }

                } else {
                    // ImageFilters at any depth other than 2 get the lower boost.
                    cache.setSpecialPriority(filter.getSHA1(), 10000.0);
                    updateFilterPrioritiesLogStr = MultithreadedEvaluator.debugGetFilterType(filter) + "[" + MultithreadedEvaluator.getAbbreviatedSHA1(filter.getSHA1()) + "]-10000 " + updateFilterPrioritiesLogStr;
                }
                // The hit or miss is counted for every ImageFilter visited, whatever its depth.
                final Value v = cache.silentGet(filter.getSHA1());
                cacheHitCounter.inc(v == null ? "miss" : "hit");
            }
        }
        // Arguments are looked up by name, in argument order; a null argument is logged and then
        // ends that branch of the recursion.
        final int argc = filter.getArgCount();
        for (int n = 0; n < argc; n++) {
            final Filter f = filter.getArg(filter.getArgName(n));
            if (f == null) {
                Log.d(TAG, "~~~~~~~ !!!!!!!!!!!!!!!!!!! NULL arg: " + filter.getClass().getName() + "." + filter.getArgName(n));
            }
            recurseFilterTreeAndUpdatePriorities(cache, f, depth);
        }
    }

    // The helper checks the camera permission; the request result comes back in
    // onRequestPermissionsResult under CAMERA_REQUEST_PERMISSIONS.
    public void checkPermissionsAndTakePicture() {
        cameraIntentHelper.checkPermissionsAndTakePicture(this);
    }

    // Loads the captured photo within a square bound of sourceViewResolution on each side.
    protected Bitmap getPhoto() {
        return Bitmaps.loadBitmap(this, cameraIntentHelper.getCurrentPhotoURI(),
                model.settings.sourceViewResolution, model.settings.sourceViewResolution, null);
    }

    // The load is counted and reported before the picker opens, so a cancelled pick still counts.
    // The result arrives in onActivityResult under RESULT_LOAD_IMAGE.
    public void chooseImage() {
        model.usageStats.imageLoad(this);
        sendGoogleAnalyticsEvent(GA_SOURCE_IMAGE, GA_LOAD, "pick");
        try {
            final Intent intent = new Intent();
            // When video import is possible, every MIME type is offered; otherwise only images.
            if (getSettings().canHandleVideoImport()) {
                intent.setType("*/*");
            } else {
                intent.setType("image/*");
            }
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, RESULT_LOAD_IMAGE);
        } catch (Throwable t) {
            // If the content picker can't start, the media gallery picker is tried next; if that
            // also fails, the user gets an alert and the exception is logged.
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), RESULT_LOAD_IMAGE);
            } catch (android.content.ActivityNotFoundException e) {
                alert(getString(R.string.error_no_pick_activity));
                Crash.logException(e);
            }
        }

    }


    // With write permission already granted, saving starts at once; otherwise the request result
    // resumes it through SAVE_REQUEST_PERMISSIONS.
    public void checkPermissionsAndSaveResult() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            doSave();
        } else {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SAVE_REQUEST_PERMISSIONS);
        }
    }

    // Shown only from the second session on, and run through RunOnce under a key that includes the
    // version name.
    public void showChangeLogOnFirstNewRun() {
        if (getModel().usageStats.sessionCount > 1) {
            RunOnce.run("changelog_" + app.getVersionName(), this, new Runnable() {
                @Override
                public void run() {
                    showChangeLog();
                }
            });
        }
    }

    public void showSaveDialog() {
        SaveDialog.show(this);
    }

    // The "quick_save" preference, true by default, chooses between saving directly and opening
    // the save dialog; upgradeSettingsToPro sets it to false.
    public void doSave() {
        // The progressive interaction is checkpointed before either path, so both see the same
        // state.
        model.progressiveFilterInteractionCheckpoint();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("quick_save", true)) {
            sendGoogleAnalyticsEvent(GA_ACTION, GA_SAVE, "quicksave/" + model.settings.appMode);
            saveResult();
        } else {
            sendGoogleAnalyticsEvent(GA_ACTION, GA_SAVE, "savedialog/" + model.settings.appMode);
            showSaveDialog();
        }
    }

    // Shows an indeterminate progress dialog and runs Model.saveResult in a BackgroundTask. The
    // model reports the outcome as a SAVE_* message that update() turns into a toast.
    public void saveResult() {
        final ProgressDialog progressDialog = new ProgressDialog(PapActivity.this);
        progressDialog.setMessage(getString(R.string.progress_saving));
        progressDialog.setProgressNumberFormat(null); // hide the "x/y"
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable by Back or by a touch outside, so the cancel listener only fires if
        // cancel() is called on the dialog directly.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                toast(getString(R.string.info_save_cancelled));
            }
        });
        progressDialog.show();
        final Task task = new Task() {
            @Override
            public void run() {
                try {
                    model.saveResult(PapActivity.this);
                } catch (OutOfMemoryError oom) {
                    System.gc();
                    toastShort(getString(R.string.toast_out_of_memory));
                }
            }
        };
        // The save is counted when it is queued, before the task has run.
        model.usageStats.imageSave(this);
        final BackgroundTask backgroundTask = new BackgroundTask(PapActivity.this, task, progressDialog);
        backgroundTask.execute();
    }


    // Saves to a given folder, name, format and quality; BackgroundTask receives an empty text
    // instead of a dialog.
    public void saveResult(final File dir, final String fileName,
                           final Bitmap.CompressFormat format, final int quality) {
        final Task task = new Task() {
            @Override
            public void run() {
                try {
                    model.saveResult(PapActivity.this, dir, fileName, format, quality);
                } catch (OutOfMemoryError oom) {
                    System.gc();
                    toastShort(getString(R.string.toast_out_of_memory));
                }
            }
        };
        model.usageStats.imageSave(this);
        final BackgroundTask backgroundTask = new BackgroundTask(PapActivity.this, task, "");
        backgroundTask.execute();
    }


    // Saves a given bitmap, scaled first when pixelCount is positive; zero or less keeps the
    // original size.
    public void saveResult(final ProgressDialog progressDialog,
                           final Bitmap bitmap1,
                           final int pixelCount,
                           final File dir,
                           final String fileName,
                           final Bitmap.CompressFormat format,
                           final int quality) {
        final Task task = new Task() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = bitmap1;
                    // Example: with pixelCount 2000000, a 4000x3000 bitmap (12 MP) is scaled down
                    // to about 2 MP before it is written.
                    if (pixelCount > 0) {
                        bitmap = Bitmaps.scale(bitmap1, pixelCount);
                    }
                    model.saveResult(bitmap, PapActivity.this, dir, fileName, format, quality);
                } catch (OutOfMemoryError oom) {
                    System.gc();
                    toastShort(getString(R.string.toast_out_of_memory));
                }
            }
        };
        model.usageStats.imageSave(this);
        final BackgroundTask backgroundTask = new BackgroundTask(PapActivity.this, task, progressDialog);
        backgroundTask.execute();
    }

    // With write permission already granted, sharing starts at once; otherwise the request result
    // resumes it through SHARE_REQUEST_PERMISSIONS.
    public void checkPermissionsAndShareResult() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            shareResult();
        } else {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SHARE_REQUEST_PERMISSIONS);
        }
    }

    // Model.shareResult writes the file and posts SHARE_SUCCESS with it, and update() then opens
    // the share chooser.
    public void shareResult() {
        final Task task = new Task() {
            @Override
            public void run() {
                try {
                    model.shareResult(PapActivity.this);
                } catch (OutOfMemoryError oom) {
                    System.gc();
                    toastShort(getString(R.string.toast_out_of_memory));
                }
            }
        };
        // The share is counted when it is queued, before the task has run.
        model.usageStats.imageShare(this);
        final BackgroundTask backgroundTask = new BackgroundTask(this, task, "");
        backgroundTask.execute();
    }


    public void showPurchase(MenuItem item) {
        showPurchase();
    }

    // Replaces the container fragment with the web-based or the native purchase page, according to
    // settings, and adds it to the back stack so Back returns to the previous screen.
    public void showPurchase() {
        sendGoogleAnalyticsScreenView("/PURCHASE");
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (settings.useWebviewPurchase) {
            transaction.replace(R.id.container,
                    new FragmentPurchaseWeb(), PURCHASEWEB_FRAGMENT_TAG);
        } else {
            transaction.replace(R.id.container,
                    new FragmentPurchase(), PURCHASE_FRAGMENT_TAG);
        }
        // The back-stack entry lets onPurchaseProButton's onBackPressed close this page before the
        // purchase flow starts.
        transaction.addToBackStack("PURCHASE");
        transaction.commit();
        sendGoogleAnalyticsEvent(GA_ACTION, GA_PRO_PAGE, "false");
    }

    // Highlights a view through a shared overlay that is created on first use.
    public void showFocus(final View view, final int color) {
        // isDestroyed and isFinishing block use after teardown, because the overlay would be added
        // to a dead layout.
        if (isDestroyed() || isFinishing()) {
            return;
        }
        // Synchronized on the activity, so two calls at once cannot create two overlays.
        synchronized (this) {
            if (focusPoint == null) {
                focusPoint = new ViewFocus(this);
                coordinatorLayout.addView(focusPoint);
            }
            if (view.isShown()) {
                // The radius is 1.5 cm converted to pixels for this screen, and 4000 is passed as
                // the last argument.
                focusPoint.focus(view, color, com.bravotec.gui.AndroidUtils.cmToPixels(this, 1.5f), 4000);
            }
        }
    }


    public CoordinatorLayout getCoordinatorLayout() {
        return coordinatorLayout;
    }

    public PermissionHandler getPermissionHandler() {
        return permissionHandler;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    // Also fed by the compute task's progress listener with values from 0 to 1.
    public void setProgress(final float pos) {
        progress.setProgress(pos);
    }

    public App getApp() {
        return app;
    }

    public Model getModel() {
        return model;
    }

    public Settings getSettings() {
        return settings;
    }

    public TipDisplay getTipDisplay() {
        return tipDisplay;
    }

    public boolean flickLoadDisabled() {
        return !flickLoadEnabled;
    }

    // True by default; setFlickLoadEnabled changes it, and flickLoadDisabled reports the opposite
    // value.
    protected boolean flickLoadEnabled = true;

    public void setFlickLoadEnabled(boolean enable) {
        flickLoadEnabled = enable;
    }

    // Created on first use and reused after that.
    public PreviewCropper getPreviewCropper() {
        if (previewCropper == null) {
            previewCropper = new PreviewCropper(this);
        }
        return previewCropper;
    }

    public Cache getFilterCache() {
        return model.getCache();
    }

    // region: memory management
    public MemoryManager getMemoryManager() {
        return memoryManager;
    }

    // Must run after initModel, since it registers the model's filter history and cache as memory
    // users.
    protected void initMemoryManager() {
        memoryManager = new MemoryManager();
        memoryManager.addMemoryUser(model.filterHistory);
        memoryManager.addMemoryUser(model.getCache());
        // The activity is registered as a listener, and MemoryManager reports failures through
        // taskFailed.
        memoryManager.addListener(this);
    }
    // endregion

    // region: tips
    protected void initTips() {
        // Tips are drawn inside the same container that holds the screen fragments.
        tipDisplay = new TipDisplay(this, (FrameLayout) findViewById(R.id.container));
        // Always-show is turned on only by combining the DEV app-mode test with
        // Constants.ALWAYS_SHOW_ON_TIME_TIPS_FOR_DEV.
        tipDisplay.setAlwaysShowOneTime(getModel().getSettings().appMode == "DEV" && Constants.ALWAYS_SHOW_ON_TIME_TIPS_FOR_DEV);
    }
    // endregion

    public void showChangeLog() {

    }

    public void showMenu(View view) {
    }

    public void showSettings() {
    }

    /**
     * Shows a snackbar offering to view the saved video.
     *
     * @param file the saved video
     */
    public void onVideoSaved(final File file) {
        // The snackbar's action opens the saved MP4 in any viewer, through FileProvider.
        Snackbar.make(getCoordinatorLayout(), getString(R.string.video_saved_text), Snackbar.LENGTH_LONG)
                .setAction(R.string.show_video_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // show video
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The FileProvider URI plus the read-grant flag let the viewer app open a
                        // file in this app's storage.
                        intent.setDataAndType(FileProvider.getUriForFile(PapActivity.this, app.getApplicationId() + ".provider", file), "video/mp4");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }
                })
                .show();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "Shared preference changed");
        // Settings are missing when initModel failed, so there is nothing to reload.
        if (model.settings == null) {
            return;
        }
        boolean hadCollectData = model.settings.collectData;
        int hadsize = model.settings.maxOutputPixelCount;
        // The settings are reloaded before collectData is read, so the test sees the new value.
        model.loadSettings(PapActivity.this);
        if (model.settings.collectData) {
            initAnalytics();
            initCrashReport();
        } else {
            if (hadCollectData) {
                // turning off
            }
        }
    }

    // Writes a fixed raw value under "app_flags" directly, without going through a salted Flags
    // object; loadAppFlags later judges it with checkData.
    private void setFakeProMode() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putLong("app_flags", 0x0000000000000001).commit();
    }

    // A read, modify and write of the salted flags with the PRO bit set; handleAppFlags reads it
    // on the next start.
    private void setProMode() {
        final Flags flags = loadAppFlags();
        flags.set(PRO_FLAG, true);
        saveAppFlags(flags);
        Log.d(TAG, "}}}}}}}}}}}}}}}}}}}}}}}}}}} set pro mode Saved flags: " + Long.toHexString(flags.getData()));
    }


    // Clears the PRO bit and saves, leaving the other flag bits as loaded.
    public void removeProMode() {
        final Flags flags = loadAppFlags();
        flags.set(PRO_FLAG, false);
        saveAppFlags(flags);
        Log.d(TAG, "}}}}}}}}}}}}}}}}}}}}}}}}}}} remove pro mode Saved flags: " + Long.toHexString(flags.getData()));
    }

    // Removes the stored "saved_app_mode" entry; handleAppFlags then reads it as "NONE".
    public void clearSavedAppMode() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().remove("saved_app_mode").commit();
    }

    @Deprecated
    private void setSavedAppModeToPRO() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PapActivity.this);
        prefs.edit().putString("saved_app_mode", "PRO").commit();
    }

    // After the app-mode guard, this acts only while now is strictly after from and strictly
    // before to. Example: from day 1 and to day 10 with now on day 5 grants PRO, sets the flag,
    // turns quick_save off and shows the message; a time exactly on either bound does not.
    public void activateProWithinDates(final Calendar from, final Calendar to, final String message) {
        if (model.settings.appMode != "FREE") {
            return;
        }
        final GregorianCalendar now = new GregorianCalendar();
        Log.d(TAG, "*****************************  activateProWithinDates: now=" + now + " cond=" + (now.after(from) && now.before(to)));
        if (now.after(from) && now.before(to)) {
            setProMode();
            model.enableProAppMode(true);
            upgradeSettingsToPro();
            // The alert is posted to the UI thread, so this method can be called from a background
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alert(message);
                }
            });
        }
    }

    // PRO users get the save dialog instead of the direct quick save.
    protected void upgradeSettingsToPro() {
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefs.putBoolean("quick_save", false).commit();
    }

    // Loads the salted flags and, when the PRO bit is set, switches appMode to "PRO" unless it is
    // already "DEV".
    private void handleAppFlags() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final Flags flags = loadAppFlags();
        Log.d(TAG, "@@@@@@@@@@@@@@\u00a0Flags= " + Long.toHexString(flags.getData()));
        // The value is read only to find a stored entry that is not a string;
        // SharedPreferences.getString throws ClassCastException in that case.
        try {
            prefs.getString("saved_app_mode", "NONE");
        } catch (Exception e) {
            Log.w(TAG, "Incorrect value stored in saved_app_mode: " + prefs.getString("saved_app_mode", "NONE"));
        }
        // "DEV" takes precedence, so development builds keep debug logging even when PRO is set.
        if (flags.get(PRO_FLAG)) {
            if (!TextUtils.equals(model.settings.appMode, "DEV")) {
                model.settings.appMode = "PRO";
            }
        }
    }

    // Derived for each device from the hash of ANDROID_ID XORed with a fixed constant; the int
    // result is widened to long with sign extension.
    protected long getSalt() {
        final String text = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        return text.hashCode() ^ 0x79F33D6;// "random" number
    }

    // commit() writes synchronously, so the flags are stored before the next load.
    protected void saveAppFlags(Flags flags) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putLong("app_flags", flags.getData()).commit();
        Log.d(TAG, "}}}}}}}}}}}}}}}}}}}}}}}}}}} Saved flags: " + Long.toHexString(flags.getData()));
    }

    // Returns the stored flags only when they pass checkData with this device's salt. A zero
    // value, a failed check or any exception, such as a stored value of another type, gives a
    // fresh Flags with every bit cleared.
    protected Flags loadAppFlags() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final long salt = getSalt();
        try {
            final Long value = prefs.getLong("app_flags", 0);
            Log.d(TAG, "}}}}}}}}}}}}}}}}}}}}}}}}}}} Loaded flags: " + Long.toHexString(value));
            // Zero means nothing is stored yet, since getLong returns that default when the key is
            // absent.
            if (value == 0) {
                return new Flags(salt);
            } else {
                final Flags flags = new Flags(value, salt);
                if (flags.checkData()) {
                    Log.d(TAG, "}}}}}}}}}}}} flags ok");
                    return flags;
                } else {
                    Log.d(TAG, "}}}}}}}}}}}} flags compromised");
                    return new Flags(salt);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and treated the same as absent flags.
            Log.d(TAG, "}}}}}}}}}}}} e=" + e);
            return new Flags(salt);
        }
    }

    public void computeResult(int rescan) {
    }

    /**
     * Notifies the user that the in-app purchase was activated.
     */
    public void acknowledgeIAP(final String sku) {
        alert("The in-app purchase has been activated!");
    }


    // Does nothing when App has no PRO SKU. Otherwise it leaves the purchase page and starts the
    // billing flow when the new billing is on; a failure sends an analytics error and shows the
    // exception message.
    public void onPurchaseProButton(View arg0) {
        final String sku = app.getSkuPro();
        if (sku == null) {
            return;
        }
        // The purchase page is popped from the back stack first, so the user returns to the
        // previous screen when the billing flow ends.
        onBackPressed();
        Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

        if (!model.settings.useNewBilling) {
            showWaitDialog(getString(R.string.main_iap_purchase_pending));
        }
        Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ launchPurchaseFlow");


        try {
            // A non-null iapHandler requires the same useNewBilling flag that initIAP checks.
            if (model.settings.useNewBilling) {
                iapHandler.launchPurchase(this, sku);
            }
        } catch (Exception e) {
            sendGoogleAnalyticsEvent(GA_ERROR, "onPurchaseProButton", e.getMessage());
            alert("There was a problem while trying to launch the purchase: " + e.getMessage());
        }
    }

    // Called by MemoryManager, as its listener; shows the out-of-memory text, with the error on a
    // new line when one is given.
    @Override
    public void taskFailed(final int requestID, final String error) {
        alert(error == null ? getString(R.string.error_out_of_memory_text) : getString(R.string.error_out_of_memory_text) + "\n" + error);
    }

    // Rebuilds the bookmark list, dropping entries with no state and entries whose result filter
    // has null arguments. Developer mode keeps everything and alerts on each broken one. Example:
    // five bookmarks, one with no state and one with a null argument, outside developer mode, give
    // three kept, nulls=1 and errors=1, a save, and two warnings.
    protected void checkBookmarksValid() {
        final Bookmarks cleaned = new Bookmarks();
        int errors = 0;
        int nulls = 0;
        for (int n = 0; n < model.filterBookmarks.getBookmarkCount(); n++) {
            final Bookmarks.Bookmark b = model.filterBookmarks.getBookmarkByOrder(n);
            final boolean keep;
            // Bookmarks with no state are always counted in nulls, even in developer mode, where
            // they are still kept.
            if (b.state == null) {
                ++nulls;
                keep = false;
            } else {
                final Filter f = b.state.result;
                final HashSet<String> nullArgs = f.getNullArgs();
                // getNullArgs names the arguments that failed to load; any entry means the
                // bookmark can't be rebuilt.
                if (!nullArgs.isEmpty()) {
                    // In developer mode each broken bookmark gets its own alert and is not counted
                    // in errors, so the summary below counts only the others.
                    if (getSettings().hasDev()) {
                        alert("Warning: loaded corrupted Bookmark: " + f.outShort() + " // null args: " + Strings.commaSeparate(nullArgs));
                    } else {
                        ++errors;
                    }
                    keep = false;
                } else {
                    keep = true;
                }
            }
            // Developer mode keeps every bookmark, broken ones included, so they can be examined.
            if (keep || settings.hasDev()) {
                cleaned.addBookmark(b);
            }
        }
        model.filterBookmarks = cleaned;
        // The cleaned list is written back only when something was counted; in developer mode that
        // can be a list that still holds the null entries.
        if (errors + nulls > 0) {
            try {
                model.filterBookmarks.saveToSharedPreferences(this);
            } catch (Throwable t) {
                Log.e(TAG, t.getMessage());
            }
        }
        // Two separate warnings follow, one for unloadable bookmarks and one for empty ones.
        if (errors > 0) {
            alert("Warning: " + errors + " bookmarks could not be loaded (this may occasionally be caused by updates to the app)");
        }
        if (nulls > 0) {
            alert("Warning: loaded " + nulls + " empty bookmarks.");
        }
    }


    public void showWallpaper() {
    }

    public void showResultsFolder() {
    }

    // Runs on whatever thread notifies the model. SOURCE and PARAMETERS call computeResult with
    // the first argument as an Integer, or with 1 when there are no arguments. SOURCE or RESULT
    // also leaves the intro screen. Save and share outcomes become toasts, or the share chooser
    // for SHARE_SUCCESS.
    @Override
    public void update(Observable o, Object msg) {
        // Every notification from the model is expected to carry a Message; any other object would
        // fail this cast.
        Message message = (Message) msg;
        if (message.type.equals("PARAMETERS")) {
        }
        if (message.type.equals("SOURCE") || message.type.equals("PARAMETERS")) {
            Log.d(TAG, "@@@@@@@@@@ MAinActivity got SOURCE or PARAMETERS udate");
            // Example: a SOURCE message with args [0] calls computeResult(0); one with no
            // arguments calls computeResult(1).
            if (message.args.length > 0) {
                computeResult((Integer) message.args[0]);
            } else {
                computeResult(1);
            }
        }
        // Both a new source and a new result end the intro, whichever arrives first.
        if ((message.type.equals("SOURCE") || message.type.equals("RESULT")) && screenManager.isInIntro()) {
            screenManager.showMain();
        }
        // SAVE_SUCCESS and SHARE_SUCCESS carry the written File as their first argument.
        if (message.type.equals("SAVE_SUCCESS")) {
            final File file = (File) message.args[0];
            toastShort(getString(R.string.file_saved) + ": " + file.getAbsolutePath());
        } else if (message.type.equals("SAVE_FAILED_EXTERNAL_STORAGE_NOT_WRITABLE")) {
            toastShort(getString(R.string.file_not_saved_storage_not_writable));
        } else if (message.type.equals("SAVE_FAILED_OUT_OF_MEMORY")) {
            toastShort(getString(R.string.file_not_saved_out_of_memory));
        } else if (message.type.equals("SAVE_FAILED_WRITE_ERROR")) {
            toastShort(getString(R.string.file_not_saved_write_error));
        } else if (message.type.equals("SAVE_COULD_NOT_CREATE_DIR")) {
            toastShort(getString(R.string.file_save_could_not_create_dir));
        } else if (message.type.equals("SHARE_SUCCESS")) {
            // The share is skipped when the result has gone since the file was written.
            if (model.resultBitmap == null) {
                return;
            }
            final File file = (File) message.args[0];

            // Now share the result
            Log.d(TAG, "###\u00a0Share image");
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_TEXT, app.getAppHashTag());
            // The same FileProvider authority as the other shares, so the receiving app can read
            // the file.
            final Uri uri = FileProvider.getUriForFile(this, app.getApplicationId() + ".provider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        } else if (message.type.equals("SHARE_FAILED_WRITE_ERROR")) {
            toastShort(getString(R.string.file_not_shared_write_error));
        }
    }

    // Both the gallery pick and the camera capture load in Reset mode, inside handleUserRequest,
    // so out-of-memory and other errors show a dialog instead of crashing.
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image needs the returned data, while the camera result is read from the URI
        // stored before the capture.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            final Uri selectedImageUri = data.getData();
            handleUserRequest(new Runnable() {
                @Override
                public void run() {
                    loadImageFromURI(selectedImageUri, Model.LoadMode.Reset);
                }
            });
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            // The camera writes to the URI that cameraIntentHelper prepared before the capture, so
            // the intent data is not needed here.
            handleUserRequest(new Runnable() {
                @Override
                public void run() {
                    loadImageFromURI(cameraIntentHelper.getCurrentPhotoURI(), Model.LoadMode.Reset);
                }
            });
        }
    }


    // For the named request codes, only the first grant result is checked, and an empty array,
    // which means the request was cancelled, counts as refused.
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CAMERA_REQUEST_PERMISSIONS: {
                // A granted camera permission goes straight on to the capture; a refusal is only
                // logged.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "+++++++++++++++++++ CAMERA permission granted.");
                    cameraIntentHelper.takePicture(this);
                } else {
                    Log.d(TAG, "+++++++++++++++++++ CAMERA permission refused.");
                }
                break;
            }
            case WALLPAPER_REQUEST_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showWallpaper();
                }
                break;
            }
            case RESULT_FOLDER_REQUEST_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Posted to the UI thread before showResultsFolder runs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showResultsFolder();
                        }
                    });
                }
                break;
            }
            case SAVE_REQUEST_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doSave();
                }
                break;
            }
            case SHARE_REQUEST_PERMISSIONS: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareResult();
                }
                break;
            }
            // Any request code not handled above, FLICK_LOAD_PERMISSIONS included, falls into this
            // block and is passed to PermissionHandler.
            default:
            case FLICK_LOAD_PERMISSIONS: {
                // If request is cancelled, the result arrays are empty.
                boolean hasDenied = false;
                // Once hasDenied is true it stays true, so a single refused permission blocks the
                // callback.
                for (int r : grantResults) {
                    if (hasDenied || r != PackageManager.PERMISSION_GRANTED) {
                        hasDenied = true;
                    }
                }
                // Only when no result was refused does PermissionHandler get the request code, so
                // it can resume the action that was waiting on it.
                if (!hasDenied) {
                    permissionHandler.onPermission(requestCode);
                }
            }
        }
    }

}
