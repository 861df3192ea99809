/*
 * Holds the editing state of a filter-based image editor. It keeps a chain of Identity filters,
 * resultFilter over preFilter over sourceFilter, and the real input sits in sourceFilter's
 * 'source' argument, once sourceToResult or filterToSource has wired the chain. Loading an image
 * swaps that argument, moves the cache's special priority to the new input, records a history
 * point and notifies observers through Observable messages; undo and redo put a saved input back
 * and re-plug the chain. It also writes the result to disk or to a share file, scales it for
 * export, plans export configurations by pre-evaluating the result at several pixel counts, and
 * manages bookmarks and the area-of-effect mask. Source properties are computed on a background
 * thread that shares one mutex with its callers, and settings, usageStats, dataProvider and
 * mEvaluator are read here but never assigned, so they must be set before loading, saving or
 * evaluating.
 */
package com.bravotec.paplib.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.bravotec.paplib.Constants;
import com.bravotec.paplib.R;
import com.bravotec.paplib.engine.DataProvider;
import com.bravotec.paplib.filter.Bookmarks;
import com.bravotec.paplib.filter.Cache;
import com.bravotec.paplib.filter.ColorizedImage;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.CroppedImage;
import com.bravotec.paplib.filter.EmptyCache;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.FilterRef;
import com.bravotec.paplib.filter.FilterState;
import com.bravotec.paplib.filter.Filters;
import com.bravotec.paplib.filter.History;
import com.bravotec.paplib.filter.Identity;
import com.bravotec.paplib.filter.LoadImage;
import com.bravotec.paplib.filter.MaskBlend;
import com.bravotec.paplib.filter.MultithreadedEvaluator;
import com.bravotec.paplib.filter.PreValue;
import com.bravotec.paplib.filter.ScaledBitmap;
import com.bravotec.paplib.filter.UsageCache;
import com.bravotec.paplib.filter.Value;
import com.bravotec.paplib.filter.Variable;
import com.bravotec.paplib.filter.color.ColorAdjustGL;
import com.bravotec.paplib.filter.generator.NoiseImage;
import com.bravotec.paplib.filter.progressive.ProgressiveState;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.paplib.ui.util.FilterBasedProgressiveInteraction;
import com.bravotec.paplib.ui.util.ProgressiveInteraction;
import com.bravotec.gui.AndroidUtils;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Dimensions;
import com.bravotec.util.Equality;
import com.bravotec.util.Function1;
import com.bravotec.util.Log;
import com.bravotec.util.Pair;
import com.bravotec.util.Storage;
import com.bravotec.util.TypedPredicate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;

/**
 * Model is the central application context container: it holds the filters, settings,
 * bookmarks and history, and is observable so that changes are sent to its observers.
 */
public class Model extends Observable implements History.Listener {
    public final static String TAG = Model.class.toString();
    /**
     * Set as the meta_source_priority constant on every LoadImage this model creates. getMainUri
     * picks the highest priority it finds, and getVariableResultFilter replaces filters carrying
     * exactly this value with a Variable.
     */
    public final static int MAIN_SOURCE_PRIORITY = 1000000;

    // Generic settings
    public Settings settings;
    /**
     * Read by showHandIcons, whose sessionCount test limits the hand icons to early sessions.
     */
    public UsageStats usageStats;

    // Objects stored in the model
    public Filter resultFilter;
    /**
     * Never reassigned after construction: setSourceFilter changes this Identity's 'source'
     * argument, so filters already holding sourceFilter see the new input.
     */
    public Filter sourceFilter;
    /**
     * The stage between source and result. Crop, colorizer, adjustments and area-of-effect blends
     * read it, and getCurrentFilterState searches for it to find the main part of a copied result.
     */
    public Filter preFilter;
    public Filter adjustmentsFilter;
    public Filter cropFilter;
    /**
     * When non-null, progressiveFilterInteractionCheckpoint casts it to
     * FilterBasedProgressiveInteraction.
     */
    public ProgressiveInteraction interaction = null;
    /**
     * Current selection mask. Its area is null when nothing is selected, and removeAreaOfEffect
     * can set the whole object to null.
     */
    public AreaOfEffect areaOfEffect = new AreaOfEffect();
    /**
     * Copied into areaOfEffect by the two-argument setAreaOfEffect; the INTENSITY value switches
     * getFilterWithAreaOfEffect to intensity blending.
     */
    public BlendMode blendMode = BlendMode.NORMAL;
    /**
     * Stack of saved selections. saveAreaOfEffect pushes to the front and pop or restore take from
     * the front, so the most recent save comes back first.
     */
    public LinkedList<AreaOfEffect> savedAreaOfEffect = new LinkedList<AreaOfEffect>();
    /**
     * The LoadImage most recently created or reused by setSource. In Replace mode it is searched
     * for inside sourceFilter so its uri can be updated in place.
     */
    public Filter loadFilter = null;

    // Model lookup support
    public HashMap<String, FilterRef> refsByName;

    // Commonly used refs
    public Filter colorizer; // colorization filter
    /**
     * Each of these refs is made by addNamedRef in the constructor and stored in refsByName, so
     * getRef with the same name returns the same object.
     */
    public FilterRef iterationRef;
    public FilterRef countRef;
    public FilterRef aspectRatioRef;
    public FilterRef flipRef;
    public FilterRef balanceRef;
    public FilterRef variabilityRef;
    public FilterRef intensityRef;
    public FilterRef dampeningRef;
    public FilterRef displacementRef;
    public FilterRef perspectiveRef;
    public FilterRef subAspectRatioRef;
    public FilterRef shadowRef;
    public FilterRef roundednessRef;
    public FilterRef angleRef;
    public FilterRef phaseRef;
    public FilterRef blendRef;
    public FilterRef colorRef;
    public FilterRef sourceRef;
    public FilterRef posterizeRef;
    public FilterRef pixelCountRef;
    public FilterRef smoothenRef;
    /**
     * Pointed at the LoadImage by setSource whenever the loaded uri is a video.
     */
    public FilterRef videoFrameRef;

    // Available bookmarks
    public Bookmarks filterBookmarks = new Bookmarks();
    public int inFilterAddedBookmarksCount = 0;

    // Multithreaded evaluator
    public MultithreadedEvaluator mEvaluator;

    // Filter history, 20 states deep; the memory manager frees older states when memory runs short
    public History filterHistory = new History(20);

    // The final result, sourceFilter processed through results
    public Bitmap resultBitmap = null;
    public Bitmap savedResultBitmap = null;
    public Bitmap resultForSaveBitmap = null;
    /**
     * Chooses which picture dimension getPictureScaling returns; it defaults to the larger of
     * width and height.
     */
    protected PictureReferential pictureReferential = PictureReferential.MAX_WIDTH_HEIGHT;

    // Data provider, used to store data blocks outside of filter representation
    public DataProvider dataProvider;

    // Is the current source a video?
    public boolean sourceIsVideo = false;

    // Crop state
    public boolean cropped = false;

    // Path of the last saved result
    public String resultPath = null;

    // Ad-Hoc computation of source bitmap properties
    protected HashMap<String,Object> sourceProperties;
    /**
     * SHA1 of resultFilter at the last requestComputeSourceProperties call. A computation
     * requested for any other SHA1 is ignored.
     */
    protected String sourcePropertiesSHA1;
    /**
     * Lock taken by requestComputeSourceProperties, computeSourceProperties, addPropertyComputer
     * and getSourceProperty, and by the worker thread when it publishes its map.
     */
    protected Object sourcePropertiesMutex = new Object();
    /**
     * Maps a property name to a function evaluated on the source bitmap. Each result is stored
     * under the same name, or an 'Error: ' string when the function throws.
     */
    protected HashMap<String,Function1> propertyComputers = new HashMap<String, Function1>();
    /**
     * The newest worker thread. An older worker that finds it has been replaced stops early or
     * drops its results.
     */
    protected Thread sourcePropertiesComputeThread = null;

    /**
     * Builds the three Identity filters first, because the crop and adjustment filters take
     * preFilter as their source. setSourceFilter runs while mEvaluator is still null, so getCache
     * returns null and the cache-priority step is skipped.
     */
    public Model() {
        resultFilter = new Identity();
        preFilter = new Identity();
        sourceFilter = new Identity();

        // Creating refs
        refsByName = new HashMap<String,FilterRef>();
        iterationRef = addNamedRef("iteration");
        countRef = addNamedRef("count");
        aspectRatioRef = addNamedRef("aspectRatio");
        flipRef = addNamedRef("flip");
        balanceRef = addNamedRef("balance");
        variabilityRef = addNamedRef("variability");
        intensityRef = addNamedRef("intensity");
        dampeningRef = addNamedRef("dampening");
        displacementRef = addNamedRef("displacement");
        perspectiveRef = addNamedRef("perspective");
        subAspectRatioRef = addNamedRef("subAspectRatio");
        shadowRef = addNamedRef("shadow");
        roundednessRef = addNamedRef("roundedness");
        angleRef = addNamedRef("angle");
        phaseRef = addNamedRef("phase");
        blendRef = addNamedRef("blend");
        colorRef = addNamedRef("color");
        sourceRef = addNamedRef("source");
        posterizeRef = addNamedRef("posterize");
        pixelCountRef = addNamedRef("pixelCount");
        smoothenRef = addNamedRef("smoothen");
        videoFrameRef = addNamedRef("videoFrame");

        // Starts with an empty Variable as input, so a model with no image still has a source
        // argument to replace.
        setSourceFilter(new Variable());
        initCropFilter();
        initAdjustmentsFilter();
    }

    // Actions
    ///////////////////////////////////////////////////////////////////////////

    public Settings getSettings() {
        return settings;
    }

    /**
     * True for users without the full version while sessionCount is at most 5. For example,
     * sessionCount 5 still shows the icons and 6 hides them.
     */
    public boolean showHandIcons() {
        return !settings.hasFull() && usageStats.sessionCount <= 5;
    }

    /**
     * Reset empties the source to a Variable first and then always builds a fresh LoadImage.
     * Replace reuses the existing LoadImage if it is still inside the source chain.
     */
    public static enum LoadMode {Reset, Replace};

    public void loadImage(Context context, Uri uri, LoadMode mode) {
        loadImage(context, uri, mode, null);
    }

    public void loadImage(Context context, Uri uri, LoadMode mode, Integer priority) {
        // For Reset, the source is first cleared to a Variable; Replace keeps the current chain so
        // its LoadImage can be found and reused. The priority argument is not used.
        if (mode != LoadMode.Replace) setSource(context, null);
        setSource(context, mode, uri);
        // A newly loaded image starts uncropped in either mode.
        cropped = false;
    }

    /**
     * Same steps as loadImage, but no SOURCE or RESULT message is sent, so observers hear nothing
     * of the new image from this call.
     */
    public void loadImageSilent(Context context, Uri uri, LoadMode mode, Integer priority) {
        if (mode != LoadMode.Replace) setSource(context, null);
        setSource(context, mode, uri, true);
        cropped = false;
    }

    /**
     * With a null uri this resets the input to a Variable and notifies observers; mode plays no
     * part on that path.
     */
    public void setSource(Context context, LoadMode mode) {
        setSource(context, mode, null);
    }

    public void setSourceSilent(Context context, LoadMode mode, Uri uri) {
        setSource(context, mode, uri, true);
    }

    public void setSource(Context context, LoadMode mode, Uri uri) {
        setSource(context, mode, uri, false);
    }

    /**
     * Registers the uri with dataProvider and stores the returned key, not the uri, in a Constant,
     * so the filter refers to data held by the provider. When putData returns null it returns
     * without changing the source or notifying, although sourceIsVideo has already been set from
     * this uri's MIME type.
     */
    public void setSource(Context context, LoadMode mode, Uri uri, boolean silent) {
        if (uri != null) {
            // The load filter add the result image to the available buffers
            String mimeType = AndroidUtils.getMimeType(context, uri);
            // A MIME type starting with 'video' marks the source as video; an unknown (null) type
            // counts as an image.
            sourceIsVideo = mimeType != null && mimeType.startsWith("video");
            String key = dataProvider.putData(uri);
            if (key == null) return;
            Filter arg = new Constant(new Value(key));
            Filter filterToReplace;
            // Reuse happens only in Replace mode and only if loadFilter is still found inside
            // sourceFilter; otherwise a new LoadImage is built. The reuse branch records no
            // history point.
            if (mode == LoadMode.Replace && loadFilter!=null && (filterToReplace=sourceFilter.find(loadFilter))!=null) {
                loadFilter = filterToReplace;
                loadFilter.setArg("uri", arg);
                if (sourceIsVideo) {
                    // Videos start at frame 0, and videoFrameRef is pointed at this filter so
                    // later frame changes reach it.
                    loadFilter.setArg("frame", 0.F);
                    videoFrameRef.setRef(loadFilter);
                }
            } else {
                loadFilter = new LoadImage();
                // The top priority marks this LoadImage as the main source for getMainUri and
                // getVariableResultFilter.
                loadFilter.setArg("meta_source_priority", new Constant(MAIN_SOURCE_PRIORITY));
                loadFilter.setArg("uri", arg);
                if (sourceIsVideo) {
                    loadFilter.setArg("frame", 0.F);
                    videoFrameRef.setRef(loadFilter);
                }
                // Installed before historyPoint, so the pushed state already contains the new
                // image.
                setSourceFilter(loadFilter);
                historyPoint();
            }
        } else {
            // A null uri empties the input to a Variable without adding a history point.
            setSourceFilter(new Variable());
        }
        // tell listeners we got us a new picture
        if (!silent) {
            Log.d(TAG, "**** fireSource & Result bitmaps changed");
            fireSourceBitmapChanged();
            fireResultBitmapChanged();
        }
    }

    public void setSourceFilter(Filter filter) {
        setSourceFilter(filter, null);
    }

    public void setSourceFilterSilent(Filter filter) {
        setSourceFilter(filter, "SILENT");
    }

    /**
     * Passes priority through to setArg: null for a normal change, 'SILENT' from
     * setSourceFilterSilent. oldSource must be read before setArg, because afterwards the argument
     * already holds the new filter. The 1000.0 special priority is handed over only when the
     * evaluator's cache is a UsageCache.
     */
    public void setSourceFilter(Filter filter, Object priority) {
        Filter oldSource = sourceFilter.getArg("source");
        sourceFilter.setArg("source", filter, priority);
        // We always move our special cache priority from the old
        //  source filter to the new one
        Cache cache = getCache();
        if (cache != null && cache instanceof UsageCache) {
            UsageCache usageCache = (UsageCache) cache;
            usageCache.removeSpecialPriority(oldSource.getSHA1());
            usageCache.setSpecialPriority(filter.getSHA1(), 1000.0);
        }
    }

    /**
     * A different previous bitmap is dropped and garbage collection is requested before the new
     * one is stored. Passing the same bitmap again only re-sends RESULT.
     */
    public void setResult(Bitmap bmp) {
        if (resultBitmap != null && resultBitmap != bmp) {
            resultBitmap = null;
            System.gc();
        }
        resultBitmap = bmp;
        fireResultBitmapChanged();
    }

    /**
     * Uses the 'resultPath' preference when it still names an existing directory; otherwise it
     * falls back to the app's folder under the public Pictures directory. The fallback may not
     * exist yet, so saveResult creates it.
     */
    public static File getResultDir(PapActivity a) {
        File dir = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        String resultPrefPath = prefs.getString("resultPath", null);
        if (resultPrefPath != null) {
            File f = new File(resultPrefPath);
            if (f.exists() && f.isDirectory())
                dir = f;
        }
        if (dir == null) {
            dir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                a.getApp().getSaveResultDir());
        }
        return dir;
    }

    /**
     * Stores the preferred save folder. A path that is not a directory is replaced by its parent,
     * recursively, so '/a/b/pic.jpg' stores '/a/b'. The recursion stops quietly when a path has no
     * parent.
     */
    public static void setResultDir(PapActivity a, File file) {
        if (file == null) return;
        if (file.isDirectory()) {
            if (file.exists()) {
                SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(a);
                prefs
                    .edit()
                    .putString("resultPath", file.getAbsolutePath())
                    .commit();
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null)
                setResultDir(a,parent);
        }
    }

    /**
     * Same lookup as getResultDir, but using the 'videoPath' preference and the public Movies
     * directory.
     */
    public static File getVideoDir(PapActivity a) {
        File dir = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        String videoPrefPath = prefs.getString("videoPath", null);
        if (videoPrefPath != null) {
            File f = new File(videoPrefPath);
            if (f.exists() && f.isDirectory())
                dir = f;
        }
        if (dir == null) {
            dir = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                a.getApp().getSaveVideoDir());
        }
        return dir;
    }

    /**
     * Mirrors setResultDir for the 'videoPath' preference.
     */
    public static void setVideoDir(PapActivity a, File file){
        if (file == null) return;
        if (file.isDirectory()) {
            if (file.exists()) {
                SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(a);
                prefs
                    .edit()
                    .putString("videoPath", file.getAbsolutePath())
                    .commit();
            }
        } else {
            File parent = file.getParentFile();
            if (parent != null)
                setVideoDir(a,parent);
        }
    }

    /**
     * Fixed share folder with no preference override. shareResult always writes the same file name
     * here, so each share replaces the previous one.
     */
    public static File getShareDir(PapActivity a) {
        return new File(Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            a.getApp().getShareResultDir());
    }

    /**
     * Fixed wallpaper folder under Pictures; it is not created here.
     */
    public static File getWallpaperDir(PapActivity a) {
        return new File(Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            a.getApp().getWallpaperDir());
    }

    /**
     * Picks a file name from the source name and save format, then writes through the
     * five-argument overload. It does nothing without a result bitmap, and storage or folder
     * failures are sent as messages instead of thrown.
     */
    public void saveResult(PapActivity a) {
        if (resultBitmap == null) return;
        // Check writability
        if(!Storage.isExternalStorageWritable()){
            fireMessage(new Message("SAVE_FAILED_EXTERNAL_STORAGE_NOT_WRITABLE"));
            return;
        }
        // Where we will put the file
        File dir = getResultDir(a);
        if (!dir.mkdirs() && !dir.exists()) {
            // if mkdirs is false, dir may still exist, another process
            //  may have created it on the fly
            fireMessage(new Message("SAVE_FAILED_WRITE_ERROR"));
            return;
        }

        String ext = Constants.SAVE_RESULT_EXTENSION;
        String sfx = "_" + ext;
        String source = getSourceFileName();
        // Strips only the last extension: 'photo.v2.jpg' becomes 'photo.v2', and a name with no
        // dot is kept whole.
        String sourceNoExt = source.replaceFirst("[.][^.]+$", "");
        String filename;
        // Starts as JPEG so the default branch, taken for any other saveFormat, still has a
        // format; that branch uses quality 95.
        Bitmap.CompressFormat fmt = Bitmap.CompressFormat.JPEG;
        int quality;
        String fext;
        // Configure format
        switch (settings.saveFormat) {
            case JPEG:
                fmt = Bitmap.CompressFormat.JPEG;
                fext = "jpg";
                quality = settings.jpegSaveQuality;
                break;
            case PNG:
                fmt = Bitmap.CompressFormat.PNG;
                fext = "png";
                quality = settings.pngSaveQuality;
                break;
            default:
                fext = "jpg";
                quality = 95;
                break;
        }
        // The generated name already avoids bases taken in .jpg or .png. The loop below checks
        // again for the chosen extension only, adding 2, 3 and so on after the suffix.
        filename = generateDefaultResultFileName(dir,source);
        // Update to avoid collisions
        int i = 2;
        while (new File(dir, filename).exists()) {
            filename = sourceNoExt + sfx + (i++) + "." + fext;
        }
        saveResult(a, dir, filename, fmt, quality);
    }

    /**
     * Records resultPath, compresses the export-scaled result into the file, then both broadcasts
     * a media-scan intent and calls MediaScannerConnection so gallery apps list the file. Each
     * failure becomes a SAVE_FAILED_* message.
     */
    public void saveResult(PapActivity a, File dir, String filename, Bitmap.CompressFormat fmt,
            int quality) {
        try {
            File output = new File(dir, filename);
            resultPath = output.getAbsolutePath();
            FileOutputStream fos = new FileOutputStream(output);
            // getBitmapForExport may allocate an enlarged copy of the result, which is why
            // OutOfMemoryError is caught below.
            getBitmapForExport().compress(fmt, quality, fos);
            fos.close();
            fireMessage(new Message("SAVE_SUCCESS",output));
            // Tell the media scanner about the new file
            Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(output);
            mediaScanIntent.setData(contentUri);
            a.sendBroadcast(mediaScanIntent);
            MediaScannerConnection.scanFile(a,
                new String[]{output.getAbsolutePath()}, null, null);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
            fireMessage(new Message("SAVE_FAILED_WRITE_ERROR"));

        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
            fireMessage(new Message("SAVE_FAILED_WRITE_ERROR"));
        } catch (OutOfMemoryError e) {
            fireMessage(new Message("SAVE_FAILED_OUT_OF_MEMORY"));
        }
    }

    /**
     * Writes a caller-supplied bitmap as given, with no export scaling, and creates a missing
     * folder with a single-level mkdir. If mkdir throws, SAVE_COULD_NOT_CREATE_DIR is sent and the
     * write is still attempted.
     */
    public void saveResult(Bitmap bmp, PapActivity a, File dir, String filename,
            Bitmap.CompressFormat fmt, int quality) {
        try {
            if (!dir.exists())
                try {
                    dir.mkdir();
                } catch (Exception e) {
                    fireMessage(new Message("SAVE_COULD_NOT_CREATE_DIR"));
                }
            File output = new File(dir, filename);
            resultPath = output.getAbsolutePath();
            FileOutputStream fos = new FileOutputStream(output);
            bmp.compress(fmt, quality, fos);
            fos.close();
            fireMessage(new Message("SAVE_SUCCESS",output));
            // Tell the media scanner about the new file
            Intent mediaScanIntent = new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(output);
            mediaScanIntent.setData(contentUri);
            a.sendBroadcast(mediaScanIntent);
            MediaScannerConnection.scanFile(a,
                new String[]{output.getAbsolutePath()}, null, null);
            // Reached only after a successful write, so a failed save does not change the
            // preferred folder.
            setResultDir(a,dir);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
            fireMessage(new Message("SAVE_FAILED_WRITE_ERROR"));

        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
            fireMessage(new Message("SAVE_FAILED_WRITE_ERROR"));
        } catch (OutOfMemoryError e) {
            fireMessage(new Message("SAVE_FAILED_OUT_OF_MEMORY"));
        }
    }

    /**
     * Returns the last path segment of the main source's original path, so '/sdcard/DCIM/img.jpg'
     * gives 'img.jpg'. With no main source uri it returns 'generated'.
     */
    public String getSourceFileName() {
        Uri fn = getSourcePath();
        if (fn == null) return "generated";
        File f = new File(fn.toString());
        return f.getName();

    }

    /**
     * The path to the main source image of the result filter.
     * @return the original path URI for the image
     */
    public Uri getSourcePath() {
        // The main source is searched for in resultFilter; sourceFilter is only checked for null
        // here.
        if (sourceFilter==null)
            return null;
        Pair<Uri,Integer> p = getMainUri(resultFilter);
        if (p!=null)
            return p.left;
        return null;
    }

    /**
     * Searches for the highest 'meta_source_priority' in the filter and returns the associated
     * source of this argument
     */
    public Pair<Uri,Integer> getMainUri(Filter f){
        if (f instanceof LoadImage) {
            String uri = Filter.getConstantValue(String.class,f,"uri",null);
            if (uri == null) return null;

            // The 'uri' argument holds a dataProvider key, so it is mapped back to the path it was
            // registered from.
            Uri us = Uri.parse(dataProvider.getOriginalPath(uri));
            Integer p = Filter.getConstantValue(Integer.class,f,"meta_source_priority",0);
            if (us != null) return new Pair<Uri, Integer>(us,p);
            return null;
        }
        else {
            Integer highestPrio = Integer.MIN_VALUE;
            Uri source = null;
            for (int i=0;i<f.getArgCount();i++){
                Pair<Uri,Integer> p = getMainUri(f.getArg(f.getArgName(i)));
                if (p.right > highestPrio) {
                    highestPrio = p.right;
                    source = p.left;
                }

            }
            return new Pair<Uri, Integer>(source,highestPrio);
        }
    }

    /**
     * Builds name_SUFFIX.ext, where SUFFIX is SAVE_RESULT_EXTENSION and '%' is removed from the
     * name. If that base is already taken as either .jpg or .png, it tries 2, 3 and so on until
     * neither exists, so a JPEG and a PNG never share a base. For example, if a_SUFFIX.png exists,
     * a JPEG save gets a_SUFFIX2.jpg.
     */
    public String generateDefaultResultFileName(File dir,String source){
        String sourceNoExt = source.replaceFirst("[.][^.]+$", "").replace("%","");
        String fext;
        // Configure format
        switch (settings.saveFormat) {
            case JPEG:
                fext = "jpg";
                break;
            case PNG:
                fext = "png";
                break;
            default:
                fext = "jpg";
                break;
        }
        String ext = Constants.SAVE_RESULT_EXTENSION;
        String sfx = "_" + ext;
        String filename = sourceNoExt+sfx+"."+fext;
        String jpg = sourceNoExt+sfx+".jpg";
        String png = sourceNoExt+sfx+".png";

        // Update to avoid collisions
        int i = 2;
        while (new File(dir, jpg).exists() || new File(dir, png).exists()) {
            filename = sourceNoExt + sfx + i + "." + fext;
            jpg = sourceNoExt+sfx+i+".jpg";
            png = sourceNoExt+sfx+i+".png";
            i++;
        }
        return filename;
    }

    /**
     * Names videos by the current local time in yyMMdd_HHmmss form. Two saves within the same
     * second get the plain name and then the same name with 2 after the suffix.
     */
    public String generateDefaultVideoFileName(File dir){
        SimpleDateFormat dateFormatter = new SimpleDateFormat();
        dateFormatter.applyPattern("yyMMdd_HHmmss");
        String dstr = dateFormatter.format(new Date());
        String sfx = "_" + Constants.SAVE_RESULT_EXTENSION;
        String filename = dstr+sfx+".mp4";
        int i = 2;
        while (new File(dir, filename).exists()) {
            filename = dstr + sfx + (i++) + ".mp4";
        }
        return filename;
    }

    /**
     * Compresses the export-scaled result to JPEG in memory at jpegShareQuality, then writes it to
     * the fixed share file, replacing any earlier share. It sends SHARE_SUCCESS with the file, or
     * SHARE_FAILED_WRITE_ERROR when the folder cannot be made or the write fails.
     */
    public void shareResult(PapActivity a) {
        if (resultBitmap == null) return;
        Bitmap bmp = getBitmapForExport();

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, settings.jpegShareQuality, bos);

        // Write byte array
        File dir = getShareDir(a);
        boolean ok = false;
        // An existing folder is accepted directly, because mkdirs returns false for a folder that
        // is already there.
        if (dir.isDirectory()) {
            ok = true;
        } else {
            ok = dir.mkdirs();
        }

        if (!ok) {
            fireMessage(new Message("SHARE_FAILED_WRITE_ERROR"));
            return;
        }

        File shareFile = new File(dir, Constants.SHARE_FILENAME + ".jpg");

        FileOutputStream fos = null;
        try {
            // createNewFile returns false when the file exists; that result is ignored because the
            // stream below overwrites the file anyway.
            shareFile.createNewFile();
            fos = new FileOutputStream(shareFile);
            fos.write(bos.toByteArray());

        } catch (IOException ioe) {
            ioe.printStackTrace();
            Log.w(TAG, "Error writing to file: " + ioe);
            fireMessage(new Message("SHARE_FAILED_WRITE_ERROR"));
            return;
        } finally {
            // Runs even after the catch block returns, so the stream is closed on both paths.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        fireMessage(new Message("SHARE_SUCCESS",shareFile));
    }

    /**
     * Returns the result enlarged for saving and never shrunk. With destinationSaveOutputPixelSize
     * above 0 (the 'min' setting) the factor is 1; otherwise it is the factor that fits the longer
     * side to destinationSaveResolution, raised to at least 1. For example, 512x256 at 2048 gives
     * min(4, 8) = 4, so 2048x1024 by nearest neighbour; 600x400 gives about 3.41, so a smooth
     * resize to 2048x1365.
     */
    public Bitmap getBitmapForExport() {
        float pixelSizeX;
        if (settings.destinationSaveOutputPixelSize > 0)
            pixelSizeX = 1.F;
        else {
            float targetResX = (float) settings.destinationSaveResolution / resultBitmap.getWidth();
            float targetResY = (float) settings.destinationSaveResolution / resultBitmap.getHeight();
            pixelSizeX = Math.min(targetResX, targetResY);
            pixelSizeX = Math.max(1, pixelSizeX);
        }
        int saveW = Math.round(resultBitmap.getWidth() * pixelSizeX);
        int saveH = Math.round(resultBitmap.getHeight() * pixelSizeX);

        // A whole-number factor, including 1, keeps pixel edges sharp with nearest neighbour;
        // saveWithGrid forces nearest neighbour at any factor.
        boolean nearestNeighbor = settings.saveWithGrid
              // integer scaling factor
              || Equality.approxEqual(Math.round(pixelSizeX), pixelSizeX, 0.001F);

        Log.d(TAG, ">>>>>>>>> saving : pixelSizeX=" + pixelSizeX + " pixelSize=" + pixelSizeX + " saveW=" + saveW
            + " saveH=" + saveH + " nearestNeighbor="+nearestNeighbor);

        return  nearestNeighbor ?
              Bitmaps.resizeNearestNeighbor(resultBitmap, saveW, saveH) :
              Bitmaps.resize(resultBitmap, saveW, saveH);
    }

    /**
     * Looks up the evaluated result in the evaluator's cache by resultFilter's SHA1. It returns
     * null when the result is a Variable, is not cached yet, or is cached as something other than
     * a plain Bitmap, such as a ScaledBitmap.
     */
    public Bitmap getResultBitmap() {
        if (resultFilter == null || resultFilter.isVariable()) return null;
        Value cached = getCache().get(resultFilter.getSHA1());
        if (cached == null) return null;
        if (cached.getValue() instanceof Bitmap)
            return (Bitmap) cached.getValue();
        return null;
    }

    /**
     * Prefers the cached bitmap's size. Otherwise it pre-evaluates the result at
     * maxOutputPixelCount to read width and height from the Bitmap type without rendering, and
     * returns null when neither source gives both values.
     */
    public Dimensions getResultDimensions() {
        Bitmap b = getResultBitmap();
        // Easy answer
        if (b != null) return new Dimensions(b.getWidth(), b.getHeight());

        // Not-so-easy answer
        if (resultFilter == null || resultFilter.isVariable()) return null;
        // Only maxBitmapSize is set on this context; cache, data provider and Android context are
        // not set here.
        EvalContext c = new EvalContext();
        c.maxBitmapSize = settings.maxOutputPixelCount;
        PreValue pv = mEvaluator.preEval(resultFilter, /* task */null, /*known values*/null, c);
        if (pv == null) return null;
        if (pv.getType() instanceof com.bravotec.paplib.filter.type.Bitmap) {
            com.bravotec.paplib.filter.type.Bitmap bmpType = (com.bravotec.paplib.filter.type.Bitmap) pv.getType();
            if (bmpType.getWidth() != null && bmpType.getHeight() != null) {
                return new Dimensions(bmpType.getWidth().intValue(), bmpType.getHeight()
                    .intValue());
            }
        }
        return null;
    }

    /**
     * Pre-evaluates once per requested pixel count, each time with a new EmptyCache in place of
     * the shared cache. The whole call returns null if any pre-evaluation fails, and an entry
     * stays null when its type is not a Bitmap with both sizes known.
     */
    public Dimensions[] getResultDimensions(PapActivity activity, int[] outputPixelCounts) {
        if (resultFilter == null || resultFilter.isVariable()) return null;
        Dimensions[] d = new Dimensions[outputPixelCounts.length];
        for (int i = 0; i < outputPixelCounts.length; i++) {
            EvalContext c = new EvalContext();
            c.context = activity;
            c.maxBitmapSize = outputPixelCounts[i];
            c.cache = new EmptyCache();
            c.dataProvider = dataProvider;
            PreValue pv = mEvaluator.preEval(resultFilter, /* task */null, /*known values*/null, c);
            if (pv == null) return null;
            if (pv.getType() instanceof com.bravotec.paplib.filter.type.Bitmap) {
                com.bravotec.paplib.filter.type.Bitmap bmpType = (com.bravotec.paplib.filter.type.Bitmap) pv.getType();
                if (bmpType.getWidth() != null && bmpType.getHeight() != null) {
                    d[i] = new Dimensions(bmpType.getWidth().intValue(), bmpType.getHeight()
                        .intValue());
                    Log.d(TAG, "############### preeval at " + c.maxBitmapSize + " = " + d[i]);
                }
            }
        }
        return d;
    }

    /**
     * Returns the pre-evaluation's computation time for each pixel count. At exactly
     * maxOutputPixelCount the context's cache is left null; every other count gets a fresh
     * EmptyCache. Any failed pre-evaluation makes the whole result null.
     */
    public double[] getResultComputeTimes(PapActivity activity, int[] outputPixelCounts) {
        if (resultFilter == null || resultFilter.isVariable()) return null;
        double[] t = new double[outputPixelCounts.length];
        for (int i = 0; i < outputPixelCounts.length; i++) {
            EvalContext c = new EvalContext();
            c.context = activity;
            c.maxBitmapSize = outputPixelCounts[i];
            // use cache most of the time
            c.cache =
                c.maxBitmapSize == settings.maxOutputPixelCount ? null
                    : new EmptyCache();
            PreValue pv = mEvaluator.preEval(resultFilter, /* task */null, /*known values*/null, c);
            if (pv == null) return null;
            t[i] = pv.getComputationTime();
        }

        return t;
    }

    /**
     * Export configurations for the available output resolutions.
     */
    public ExportConfigurations getExportConfigurations(PapActivity context){
        return getExportConfigurations(context,settings.getAvailableOutputResolutions(context));
    }

    /**
     * One export candidate: the pixel count asked for, the pixel count it will produce, and
     * whether to evaluate again at that size (recompute) or reuse bitmap, resizing it when scale
     * is set.
     */
    public static class ExportConfiguration{
        public int expectedPixelCount;
        /**
         * Width times height of exportDimensions, filled in at the end of each pass in
         * getExportConfigurations.
         */
        public int actualPixelCount;
        /**
         * Pre-evaluation time for this size, or 0 when no times were available.
         */
        public double computeTime;
        /**
         * Set to 0 wherever this class creates a configuration.
         */
        public double saveToDiscTime;
        public Dimensions computedDimensions;
        public Dimensions exportDimensions;
        /**
         * The existing picture to reuse; null whenever recompute is set.
         */
        public Bitmap bitmap;
        public boolean recompute = false;
        public boolean scale = false;

        /**
         * For a recompute, compares the count it will produce with the requested one; otherwise
         * compares the reused bitmap's own area. For example, reusing a 2000x1500 bitmap
         * (3,000,000 pixels) for a 2,000,000 request reports downscaling. With neither a recompute
         * nor a bitmap it is false.
         */
        public boolean requiresDownscaling(){
            if (recompute){
                return actualPixelCount > expectedPixelCount;
            }
            else if (bitmap!=null){
                return bitmap.getWidth()*bitmap.getHeight()>expectedPixelCount;
            }else{
                return false;
            }
        }

        /**
         * The opposite test to requiresDownscaling; equal counts report neither.
         */
        public boolean requiresUpscaling(){
            if (recompute){
                return actualPixelCount < expectedPixelCount;
            }
            else if (bitmap!=null){
                return bitmap.getWidth()*bitmap.getHeight()<expectedPixelCount;
            }else{
                return false;
            }
        }

        @Override
        public String toString() {
            return "Expected: "+expectedPixelCount+" actual: "+actualPixelCount+" dim: "+
                computedDimensions+" exported at: " +exportDimensions+ " time:"+computeTime+" pic: "+bitmap+" scale:"+scale+" recompute:"+recompute;
        }
    }

    /**
     * Candidate list in request order, plus the index of the candidate that gives the best result
     * for the least computation.
     */
    public static class ExportConfigurations{
        /**
         * Relative half-width of the band used by withinTolerance, 5%.
         */
        protected float tolerance = 0.05F;
        public ExportConfiguration[] exportConfigurations;
        /**
         * Stays -1 unless a candidate matches the current picture or the current picture is
         * inserted as its own candidate.
         */
        public int bestResultForLeastComputeIndex = -1;

        /**
         * @param decrScaleFactorIndex index from which configurations are checked
         * @return true if no configuration from this index on has a bitmap
         */
        public boolean requiresRecompute(int decrScaleFactorIndex) {
             for (int i=decrScaleFactorIndex;i<exportConfigurations.length;i++){
                 if (exportConfigurations[i].bitmap!=null) return false;
             }
            return true;
        }

        /**
         * Strict band around pixelCount: with 1,000,000, 960,000 passes and 940,000 does not. With
         * pixelCount 0 nothing passes, which is how a missing current picture fails every check.
         */
        public boolean withinTolerance(int pixelCount, int otherPixelCount){
            return otherPixelCount > (1-tolerance)*pixelCount &&
                   otherPixelCount < (1+tolerance)*pixelCount;
        }

        /**
         * One line per candidate, tagged as downscaled or upscaled where that applies.
         */
        public String toString(){
            String s="";
            for (int i=0;i<exportConfigurations.length;i++){
                String t=exportConfigurations[i].requiresDownscaling() ? " downscaled" :
                         (exportConfigurations[i].requiresUpscaling() ? " upscaled" : "");
                s+=exportConfigurations[i].toString()+t+"\n";
            }
            return s;
        }

        /**
         * This is useful to get the closest data that is exported to a given output pixel count
         * @param outputPixelCount pixel count that is not precise but driving the export
         * @return the index of the closest configuration, or -1 if there is none
         */
        public int getConfigurationIndexClosestToPixelCount(int outputPixelCount){
            // The distance is |log(actual/requested)|, so being twice too large counts the same as
            // half too small. For a request of 2,000,000, candidates at 4,000,000 and 1,000,000
            // tie and the earlier one wins; an empty array gives -1.
            int index = -1;
            float minError = Float.MAX_VALUE;
            for (int i=0;i<exportConfigurations.length;i++){
                float relativeError = Math.abs((float)Math.log((float) exportConfigurations[i].actualPixelCount / outputPixelCount));
                if (relativeError<minError){
                    minError = relativeError;
                    index = i;
                }
            }
            return index;
        }
    }

    /**
     * Returns a set of parameters and timings for the evaluation of the filter
     * at various output resolutions, pointing to the existing bitmap where it can be used.
     */
    public ExportConfigurations getExportConfigurations(PapActivity context,int[] outputPixelCounts) {
        // Used only for the timing printed in the debug log at the end.
        long epoch = System.currentTimeMillis();
        if (resultFilter == null ) return null;
        Bitmap currentPic = null;
        // The current result may be cached as a plain Bitmap or wrapped in a ScaledBitmap; either
        // is taken as the reusable picture.
        Value cached = getCache().get(resultFilter.getSHA1());
        if (cached!=null){
            if (cached.getValue() instanceof Bitmap)
                currentPic = (Bitmap) cached.getValue();
            else if (cached.getValue() instanceof ScaledBitmap)
                currentPic = ((ScaledBitmap)cached.getValue()).bitmap;
        }
        if (currentPic==null){
            Log.w(TAG,">>>>>>>>>>>>>>>>>> getExportConfigurations - currentBitmap==null - Cache data to follow:");
            getCache().debugLogContent();
        }
        // 0 when there is no current picture, so every withinTolerance test against it fails.
        int pixelCount = currentPic == null ? 0 : currentPic.getWidth() * currentPic.getHeight();
        ExportConfigurations exportConfigurations = new ExportConfigurations();
        exportConfigurations.exportConfigurations = new ExportConfiguration[outputPixelCounts.length];

        // Both arrays come from pre-evaluation without rendering. Either may be null, and that is
        // handled for each entry below.
        Dimensions[] exportableDimensions = getResultDimensions(context, outputPixelCounts);
        double[] exportComputeTimes = getResultComputeTimes(context, outputPixelCounts);
        // Set when some requested count is within tolerance of the current picture. If none is,
        // the current picture is added afterwards as a candidate of its own.
        boolean exactScalingAvailable = false;
        for (int i=0;i<outputPixelCounts.length;i++){
            ExportConfiguration exportConfiguration = new ExportConfiguration();
            exportConfigurations.exportConfigurations[i]=exportConfiguration;
            exportConfiguration.expectedPixelCount = outputPixelCounts[i];
            exportConfiguration.computeTime = exportComputeTimes != null ? exportComputeTimes[i] : 0;
            exportConfiguration.saveToDiscTime = 0;

            // Check if we have a valid computed dimension for this scaling factor
            if (exportableDimensions==null || exportableDimensions[i]==null){
                // Without a computable size the only option is the current picture. If even that
                // is missing for any entry, the whole call returns null.
                if (currentPic==null){
                    // Not much we can go on
                    Log.w(TAG,">>>>>>>>>>>>>>>>>> getExportConfigurations fails: can't compute dimension and no current bitmap");
                    return null;
                }
                // Take current data
                exportConfiguration.bitmap = currentPic;
                // Scaling is needed unless the current picture is already within 5% of the
                // request. The scaled size keeps the picture's aspect ratio at the requested pixel
                // count.
                exportConfiguration.scale = !exportConfigurations.withinTolerance(exportConfiguration.expectedPixelCount,pixelCount);
                exportConfiguration.exportDimensions = exportConfiguration.scale ? Bitmaps.getDimensions((float)exportConfiguration.bitmap.getWidth()/exportConfiguration.bitmap.getHeight(),exportConfiguration.expectedPixelCount)
                                                                                 : new Dimensions(exportConfiguration.bitmap.getWidth(),exportConfiguration.bitmap.getHeight());
                exportConfiguration.recompute = false;
            }
            else {
                exportConfiguration.computedDimensions = exportableDimensions[i];
                // The current picture is close enough, so it is reused as is and this index
                // becomes the best low-compute choice; a later match overrides an earlier one.
                if (exportConfigurations.withinTolerance(exportConfiguration.expectedPixelCount,pixelCount)) {
                    exportConfiguration.bitmap = currentPic;
                    exportConfiguration.scale = false;
                    exportConfiguration.recompute = false;
                    exportConfiguration.exportDimensions = new Dimensions(exportConfiguration.bitmap.getWidth(),exportConfiguration.bitmap.getHeight());
                    exportConfigurations.bestResultForLeastComputeIndex = i;
                    exactScalingAvailable = true;
                }
                else{
                    // Not a bitmap with the current scaling factor, check
                    // at least if the bitmap is not sensibly larger than required
                    int actualPixelCount = exportableDimensions[i].width * exportableDimensions[i].height;
                    // A fresh evaluation at this cap would land within 5% of the request. It is
                    // recomputed only when the current picture is smaller than requested;
                    // otherwise the current picture is scaled to the requested count. For example,
                    // current 3,000,000, request 2,000,000 and computable 2,050,000 give a
                    // downscale of the current picture.
                    if (exportConfigurations.withinTolerance(exportConfiguration.expectedPixelCount, actualPixelCount)) {
                        // Case of requiring a new computation but of reasonnable size
                        exportConfiguration.recompute = pixelCount < exportConfiguration.expectedPixelCount;
                        exportConfiguration.exportDimensions = exportConfiguration.recompute ?
                              exportConfiguration.computedDimensions :
                              Bitmaps.getDimensions((float) currentPic.getWidth() / currentPic.getHeight(), exportConfiguration.expectedPixelCount);
                        exportConfiguration.scale = !exportConfiguration.recompute;
                        exportConfiguration.bitmap = exportConfiguration.recompute ? null : currentPic;
                    } else {
                        // Even a fresh evaluation misses the request, so scaling always applies.
                        // Recompute only pays off when the current picture is smaller than both
                        // the request and the computable size. For example, current 1,000,000,
                        // request 8,000,000 and computable 4,000,000 recompute at the computed
                        // aspect ratio and scale to the requested count.
                        exportConfiguration.scale = true;
                        exportConfiguration.recompute = pixelCount < exportConfiguration.expectedPixelCount && pixelCount < actualPixelCount;
                        exportConfiguration.bitmap = exportConfiguration.recompute ? null : currentPic;
                        exportConfiguration.exportDimensions = exportConfiguration.recompute ?
                               Bitmaps.getDimensions((float) exportConfiguration.computedDimensions.width / exportConfiguration.computedDimensions.height, exportConfiguration.expectedPixelCount)
                             : Bitmaps.getDimensions((float) currentPic.getWidth() / currentPic.getHeight(), exportConfiguration.expectedPixelCount);
                    }
                }
            }

            // Computed the same way in every branch, so actualPixelCount is the final export size,
            // not the evaluation size.
            exportConfiguration.actualPixelCount = exportConfiguration.exportDimensions.width * exportConfiguration.exportDimensions.height;
        }

        // insert the current dimension as a scaling option if no exact scaling is available
        if (currentPic!=null){
            if (!exactScalingAvailable){
                ArrayList<ExportConfiguration> exportConfigurationArrayList = new ArrayList<ExportConfiguration>();
                boolean done=false;
                // The current picture goes just before the first requested count larger than it,
                // keeping the request order. If no count is larger, nothing is inserted and the
                // best index stays -1.
                for (int i=0;i<outputPixelCounts.length;i++) {
                    if (outputPixelCounts[i] > pixelCount && !done) {
                        // This is the inserted entry's own position, since the entries before it
                        // keep their indices. For example, counts [1e6, 4e6, 8e6] with a current
                        // 2e6 picture insert at index 1 and give a list of four.
                        exportConfigurations.bestResultForLeastComputeIndex = i;
                        // add the current data
                        ExportConfiguration exportConfiguration = new ExportConfiguration();
                        exportConfiguration.bitmap = currentPic;
                        exportConfiguration.expectedPixelCount = pixelCount;
                        exportConfiguration.actualPixelCount = pixelCount;
                        exportConfiguration.computeTime = 0;
                        exportConfiguration.saveToDiscTime = 0;
                        exportConfiguration.computedDimensions = new Dimensions(exportConfiguration.bitmap.getWidth(), exportConfiguration.bitmap.getHeight());
                        exportConfiguration.exportDimensions = new Dimensions(exportConfiguration.bitmap.getWidth(), exportConfiguration.bitmap.getHeight());
                        exportConfiguration.scale = false;
                        exportConfiguration.recompute = false;
                        exportConfigurationArrayList.add(exportConfiguration);
                        done=true;
                    }
                    exportConfigurationArrayList.add(exportConfigurations.exportConfigurations[i]);
                }
                exportConfigurations.exportConfigurations = exportConfigurationArrayList.toArray(new ExportConfiguration[]{});
            }
        }
        long lepoch=System.currentTimeMillis();
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>> Export Configurations (" + (lepoch-epoch) + "ms)\n"+exportConfigurations.toString());
        return exportConfigurations;
    }


    // Bookmarks operations
    ///////////////////////////////////////////////////////////////////////////

    public boolean addBookmarkIfPossible(FilterState state, final PapActivity papActivity){
        // Wraps the state in a bookmark named by filterBookmarks.generateName.
        return addBookmarkIfPossible(new Bookmarks.Bookmark(state, filterBookmarks.generateName()),papActivity);
    }

    /**
     * Returns false for a duplicate, and also when the list is full and confirmation is required;
     * in that case deletion and adding happen later, in the confirmation callback. Without
     * confirmation it deletes and adds at once and returns that outcome.
     */
    public boolean addBookmarkIfPossible(Bookmarks.Bookmark bmk, final PapActivity papActivity){
        if (filterBookmarks.contains(bmk)){
            // No need to duplicate!
            return false;
        }
        if (filterBookmarks.getBookmarkCount()>=settings.maxBookmarkCount){
            // There are already enough bookmarks
            if (settings.requireConfirmationToDeleteBookmarks){
                papActivity.proposeAction(papActivity.getString(R.string.delete_bookmark_for_add_title),
                    papActivity.getString(R.string.delete_bookmark_for_add_text),
                    new Runnable() {
                        @Override public void run()
                        {
                            deleteBookmarkThenAdd(bmk, papActivity);
                        }
                    });
                // Do nothing for now,
                return false;
            }
            else{
                return deleteBookmarkThenAdd(bmk, papActivity);
            }
        }
        else{
            addBookmark(bmk, papActivity);
        }
        return true;
    }

    public boolean deleteBookmarkThenAdd(Bookmarks.Bookmark bmk,final PapActivity papActivity){
        // Deletes enough bookmarks to leave room for exactly one more: with a maximum of 20 and 20
        // stored it deletes one, and with 22 stored it deletes three.
        int bookmarksToDelete =  filterBookmarks.getBookmarkCount()-(settings.maxBookmarkCount-1);
        // If no bookmark could be deleted, the user is alerted and the new bookmark is not added.
        if  (deleteBookmarks(bookmarksToDelete,1.F,0.F)==0){
            papActivity.alert(papActivity.getString(R.string.bookmarks_cannot_delete));
            return false;
        }
        else{
            addBookmark(bmk, papActivity);
        }
        return true;
    }

    /**
     * Adds the bookmark and notifies observers on the calling thread. A new thread then copies
     * every data block the bookmarked result refers to, and only after all copies are done saves
     * the data provider and the bookmarks to shared preferences. A failed copy is reported by
     * toast, and the remaining keys are still copied.
     */
    public void addBookmark(final Bookmarks.Bookmark bmk,final PapActivity papActivity){
        filterBookmarks.addBookmark(bmk);
        fireBookmarksChanged();
        new Thread(){
            @Override
            public void run() {
                // Keep a copy of the data used by the bookmarked state
                for (String dataKey : bmk.state.result.getDataKeys()){
                    try {
                        dataProvider.cacheCopy(dataKey);
                    } catch (Exception e) {
                        papActivity.toast("Problem on bookmark creation: data copy failed.");
                        e.printStackTrace();
                    }
                }
                dataProvider.saveToSharedPreferences(papActivity);
                filterBookmarks.saveToSharedPreferences(papActivity);
            }
        }.start();
    }

    /**
     * Removes the bookmark with this key and sends BOOKMARKS.
     */
    public void deleteBookmark(String key){
        filterBookmarks.delete(key);
        fireBookmarksChanged();
    }

    /**
     * Delete bookmarks and return the number of bookmarks that were successfully deleted.
     *
     * @param quantity Amount of bookmarks to remove. Nothing is deleted if negative.
     * @return The number of bookmarks that were deleted.
     * @see Bookmarks#deleteBookmarks(int, float, float)
     */
    public int deleteBookmarks(int quantity, float antiClumpingFactor, float continuousGroupBonus) {
        if (quantity < 0) return 0;
        int numDeleted = filterBookmarks.deleteBookmarks(quantity, antiClumpingFactor, continuousGroupBonus);
        // Observers are told even when nothing was deleted; only a negative quantity skips the
        // message.
        fireBookmarksChanged();
        return numDeleted;
    }

    /**
     * Sends BOOKMARK with the bookmark object only when the key exists and setNameAndPriority
     * reports a change.
     */
    public void setBookmarkNameAndPriority(String bmkKey,String bmkName,int bmkPriority){
        Bookmarks.Bookmark bmk = filterBookmarks.getBookmarkByKey(bmkKey);
        if (bmk!=null) {
            if (filterBookmarks.setNameAndPriority(bmkKey, bmkName, bmkPriority)) {
                fireBookmarkChanged(bmk);
            }
        }
    }

    // Area of effect management
    ///////////////////////////////////////////////////////////////////////

    public void setAreaOfEffect(Filter f){
        // Replaces the mask outright and leaves negative and blendMode as they were; the
        // two-argument form below also copies the model's blendMode.
        areaOfEffect.area = f;
        fireMessage(new Message("AREA_OF_EFFECT"));
    }

    /**
     * Replace swaps masks. Add, Sub and Intersect merge the new shape into the existing mask
     * through Shapes.blend with ADD, SUB and MUL.
     */
    public static enum AOECombineMode {Replace,Add,Sub,Intersect};

    public void setAreaOfEffect(Filter f,AOECombineMode mode){
        // With no mask yet, every mode just takes the new shape, so Sub or Intersect on an empty
        // selection still selects f.
        if (areaOfEffect.area==null){
            areaOfEffect.area = f;
        }
        else{
            switch (mode){
                case Add: areaOfEffect.area = Shapes.blend(areaOfEffect.area, f, "ADD");
                    break;
                case Sub: areaOfEffect.area = Shapes.blend(areaOfEffect.area, f, "SUB");
                    break;
                case Intersect: areaOfEffect.area = Shapes.blend(areaOfEffect.area, f, "MUL");
                    break;
                case Replace:
                default:
                    areaOfEffect.area = f;
            }
        }
        // The model's blendMode is copied in on each call, so changing blendMode later affects
        // only selections made after that.
        areaOfEffect.blendMode = blendMode;
        fireMessage(new Message("AREA_OF_EFFECT"));
    }

    public void invertAreaOfEffect(){
        // Toggles the flag; masks built later pass invert_area as the opposite of it.
        areaOfEffect.negative = !areaOfEffect.negative;
        fireMessage(new Message("AREA_OF_EFFECT"));
    }

    public void perturbateAreaOfEffect(){
        if (areaOfEffect.area!=null){
            // Fixed strength of 17 here; softenAreaOfEffect below uses 50. Both still send
            // AREA_OF_EFFECT when there is no mask.
            areaOfEffect.area = Shapes.perturbate(areaOfEffect.area, 17.F);
        }
        fireMessage(new Message("AREA_OF_EFFECT"));
    }

    public void softenAreaOfEffect(){
        if (areaOfEffect.area!=null){
            areaOfEffect.area = Shapes.soften(areaOfEffect.area, 50.F);
        }
        fireMessage(new Message("AREA_OF_EFFECT"));
    }

    public void setAreaOfEffect(AreaOfEffect f){
        // Stores the given object itself. restoreSavedAreaOfEffect passes the entries pushed by
        // saveAreaOfEffect through here.
        areaOfEffect = f;
        fireMessage(new Message("AREA_OF_EFFECT"));
    }
    
    public void clearAreaOfEffect(){
        // Keeps the object, so negative and blendMode survive; only the mask is dropped.
        areaOfEffect.area = null;
        fireMessage(new Message("AREA_OF_EFFECT"));
    }

    public void removeAreaOfEffect(){
        // Drops the whole object, so hasAreaOfEffect then reports false.
        areaOfEffect = null;
        fireMessage(new Message("AREA_OF_EFFECT"));
    }

    public void saveAreaOfEffect(){
        // Pushes to the front of the stack, so the latest save is the first one restored.
        savedAreaOfEffect.push(areaOfEffect.copy());
    }

    public void popSavedAreaOfEffect(){
        if (!savedAreaOfEffect.isEmpty()){
            // Discards the most recent save without applying it.
            savedAreaOfEffect.pop();
        }
    }

    public void restoreSavedAreaOfEffect(){
        if (!savedAreaOfEffect.isEmpty()){
            // Applies the most recent save, removes it from the stack and sends AREA_OF_EFFECT.
            setAreaOfEffect(savedAreaOfEffect.pop());
        }
    }


    // Events
    ///////////////////////////////////////////////////////////////////////////

    /* Model is observable, events are sent to observers
     */

    public void fireMessage(Message m) {
        // Observable.notifyObservers does nothing unless setChanged was called first, so every
        // fire method marks the model as changed before notifying.
        setChanged();
        // This is synchronous.
        notifyObservers(m);
        clearChanged();
    }

    public void fireResultBitmapChanged() {
        setChanged();
        notifyObservers(new Message("RESULT"));
        clearChanged();
    }

    public void fireSourceBitmapChanged() {
        Log.d(TAG,"@@@@@@@@@@@ fireSourceBitmapChanged");
        setChanged();
        notifyObservers(new Message("SOURCE"));
        clearChanged();
        // Source properties are requested after observers have run, using the result's SHA1 at
        // that moment.
        requestComputeSourceProperties();
    }

    /**
     * Also reached through historyChanged after each history push.
     */
    public void fireFilterHistoryChanged() {
        setChanged();
        notifyObservers(new Message("FILTER_HISTORY"));
        clearChanged();
    }

    public void fireCustomPalettesChanged() {
        Log.d(TAG,"@@@@@@@@@@@ fireCustomPalettesChanged");
        setChanged();
        notifyObservers(new Message("PALETTES"));
        clearChanged();
    }

    public void fireResultInstancesChanged() {
        Log.d(TAG,"@@@@@@@@@@@ fireResultInstancesChanged");
        setChanged();
        notifyObservers(new Message("RESULT_INSTANCES"));
        clearChanged();
    }

    public void fireSettingsChanged(){
        setChanged();
        notifyObservers(new Message("SETTINGS"));
        clearChanged();
    }

    public void fireBookmarksChanged(){
        setChanged();
        notifyObservers(new Message("BOOKMARKS"));
        clearChanged();
    }

    public void fireBookmarkChanged(Bookmarks.Bookmark bmk){
        setChanged();
        notifyObservers(new Message("BOOKMARK", bmk));
        clearChanged();
    }

    public void fireSyncSelectorRequest(){
        setChanged();
        notifyObservers(new Message("SYNC_SELECTOR_REQUEST"));
        clearChanged();
    }


    public void fireParametersChanged(String fid) {
        fireParametersChanged(0, fid);
    }

    /**
     * PARAMETERS messages carry a pointer index and a filter id; the one-argument form above uses
     * pointer 0.
     */
    public void fireParametersChanged(int pointer, String fid) {
        Log.d(TAG,"@@@@@@@@@@@ fireParametersChanged p="+pointer);
        setChanged();
        notifyObservers(new Message("PARAMETERS", pointer, fid));
        clearChanged();
    }

    /**
     * Calls fireFilterArgumentChanged once for each argument name. That hook does nothing in this
     * class, so the loop has no effect unless the hook is overridden.
     */
    public void fireFilterChanged(Filter f) {
        for (int i = 0; i < f.getArgCount(); i++)
            fireFilterArgumentChanged(f, f.getArgName(i));
    }

    public void fireFilterArgumentChanged(Filter f, String n) {
        // No-op by default
    }


    /**
     * Reads the user preferences into the settings.
     */
    public void loadSettings(Activity activityForPrefs) {
        // Overwrites settings fields from the default shared preferences. Numeric preferences are
        // stored as strings and parsed, so a non-numeric value throws NumberFormatException.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activityForPrefs);
        settings.saveWithGrid = prefs.getBoolean("pixel_grid_in_saved_files", false);
        settings.showGrid = prefs.getBoolean("show_pixel_grid", false);
        settings.showGridButton = ! prefs.getBoolean("hide_grid_button",false);
        settings.sourceViewResolution =
            Integer.parseInt(prefs.getString("source_resolution", "1600"));
        Log.d(TAG, "settings: sourceViewResolution=" + settings.sourceViewResolution);
        settings.maxOutputPixelCount =
            Integer.parseInt(prefs.getString("max_output_resolution", "3000000"));
        Log.d(TAG, "settings: maxOutputPixelCount=" + settings.maxOutputPixelCount);
        String szs =
            prefs.getString("output_save_resolution", "2048");
        // 'min' keeps the computed size on export (pixel size 1, no target resolution); any other
        // value, such as the default '2048', is a target side length in pixels for
        // getBitmapForExport.
        if ("min".equals(szs)) {
            settings.destinationSaveOutputPixelSize = 1;
            settings.destinationSaveResolution = 0;
        } else {
            settings.destinationSaveOutputPixelSize = 0;
            settings.destinationSaveResolution = Integer.parseInt(szs);
        }
        Log.d(TAG, "settings: destinationSaveOutputPixelSize="
                + settings.destinationSaveOutputPixelSize);
        Log.d(TAG, "settings: destinationSaveResolution="
                + settings.destinationSaveResolution);
        String fmt = prefs.getString("file_format", "JPEG");
        // An unrecognised format string leaves saveFormat unchanged.
        if ("JPEG".equals(fmt)) {
            settings.saveFormat = Settings.SaveFormat.JPEG;
        } else if ("PNG".equals(fmt)) {
            settings.saveFormat = Settings.SaveFormat.PNG;
        }
        Log.d(TAG, "settings: saveFormat=" + settings.saveFormat);
        // These flags are fixed whatever the stored preferences say, as are preventFlicker and
        // useAntialiasing below.
        settings.allowGoogleAnalytics = false;
        settings.collectData = false;
        settings.hidePlusOneButton = prefs.getBoolean("google_plus_one", false);
        // valueOf throws IllegalArgumentException when the stored name is not one of the enum's
        // constants.
        settings.aoeInFiltterButtonLocation = Settings.AoeInFiltterButtonLocation.valueOf(prefs.getString("selection_button_location","DEFAULT"));
        settings.showAOEui = prefs.getBoolean("show_aoe_ui", false);
        settings.showBookmarkUi = prefs.getBoolean("show_bookmark_ui", false);

        settings.preventFlicker = true;
        settings.showScrollViewHints = prefs.getBoolean("show_scroll_hints",true);
        settings.singleEvalQueue = prefs.getBoolean("single_eval_queue",false);
        settings.useBetaFilters = prefs.getBoolean("use_beta_filters",false);

        settings.useAntialiasing = false;
        settings.useRenderscript = prefs.getBoolean("use_renderscript", false);

    }

    public void enableIAP(String sku){
    }

    /**
     * Only upgrades: FREE becomes PRO and SETTINGS is sent. Passing false, or any other current
     * mode, changes nothing, and a DEV build forced to FREE is left alone.
     */
    public void enableProAppMode(boolean pro){
        if (settings.appMode.equals("DEV") && settings.forcedAppMode.equals("FREE")) return;
        if (pro)
        {
            // Enabling Pro App
            if (settings.appMode.equals("FREE")){
                settings.appMode = "PRO";
                fireSettingsChanged();
            }
        }
    }

    /**
     * Plugs the source into the result chain, silently.
     */
    public void sourceToResult() {
        // preFilter is wired before resultFilter, so the result's non-silent change already sees
        // the new source.
        preFilter.setArg("source", sourceFilter, "SILENT");
        resultFilter.setArg("source", preFilter,Filter.PRIORITY_0);
    }

    /**
     * Records a history point.
     */
    public void historyPoint() {
        historyPush();

    }

    /**
     * Returns the filter state for the current maintained filter.
     * @return A state made of the result filter copy and the pre and source filters found in it
     *         (or copies of the enclosing filter when they are not found).
     */
    public FilterState getCurrentFilterState(){
        Filter t = resultFilter.copy();
        // A null copy becomes an empty Variable. The two lookups below fall back to copies, so the
        // returned state never holds null parts.
        if (t==null) t = new Variable();
        Filter mainResultFilter = t.find(preFilter);
        if (mainResultFilter==null){
            mainResultFilter = t.copy();
        }
        Filter mainSourceFilter;
        if ( (mainSourceFilter = mainResultFilter.find(sourceFilter))==null){
            mainSourceFilter = mainResultFilter.copy();
        }
        return (new FilterState(t, mainResultFilter, mainSourceFilter));
    }

    public void historyPush() {
        FilterState state = getCurrentFilterState();
        if (state==null){
            Log.d(TAG,"Could not push history: null state.");
        }
        // Pushing into the 20-deep history calls back historyChanged, which sends FILTER_HISTORY.
        filterHistory.push(state);
    }

    @Override
    public void historyChanged() { // Callback from filterHistory.push
        fireFilterHistoryChanged();
    }

    /**
     * Copies filter to source, preserving history.
     */
    public void filterToSource(Filter f) {
        // f is often resultFilter itself (see resultToSource). Installing it directly would place
        // resultFilter under its own source chain, so a copy is installed instead.
        setSourceFilterSilent(f.copy());
        preFilter.setArg("source", sourceFilter, "SILENT");
        resultFilter.setArg("source", preFilter,Filter.PRIORITY_0);
        // The history point comes after the rewiring, so the pushed state holds the new source.
        historyPoint();
        fireSourceBitmapChanged();
    }

    /**
     * Goes back to the picture of the history's previous state; false when there is none.
     */
    public boolean undo() {
        return restoreState(filterHistory.undo());
    }

    /**
     * Goes forward again to the picture of the state undone last; false when there is none.
     */
    public boolean redo() {
        return restoreState(filterHistory.redo());
    }

    /**
     * Makes the state's source the source again, as filterToSource does but without a history
     * point.
     */
    protected boolean restoreState(FilterState state) {
        if (state == null || state.source == null) {
            return false;
        }
        // state.source is the saved copy of sourceFilter, and its 'source' argument is the input
        // that was current then. It is copied again so the history's own object is not put into
        // the live chain.
        setSourceFilterSilent(state.source.getArg("source").copy());
        // No history point is recorded here, so undo and redo move through the stored states
        // without adding new ones.
        sourceToResult();
        fireSourceBitmapChanged();
        return true;
    }

    /**
     * Copies result to source, preserving history.
     */
    public void resultToSource() {
        filterToSource(resultFilter);
    }

    /**
     * Add the current filter to the chain
     */
    public void repeatResult() {
        // Feeds a copy of the current result into preFilter, so the chain now runs on top of a
        // copy of itself. No history point or notification is made here.
        preFilter.setArg("source", resultFilter.copy());
    }


    // Getters and setters
    ///////////////////////////////////////////////////////////////////////////
    public Cache getCache()
    {
        // Null while mEvaluator is unset, as it is during construction.
        return mEvaluator != null ? mEvaluator.getCache() : null;
    }

    // Constructors, initializers
    ///////////////////////////////////////////////////////////////////////////
    protected void initCropFilter(){
        // Built once, reading preFilter, with x1, x2, y1 and y2 all starting at 0.
        cropFilter = new CroppedImage();
        cropFilter.setArg("source", preFilter);
        cropFilter.setArg("x1", new Constant(0));
        cropFilter.setArg("x2", new Constant(0));
        cropFilter.setArg("y1", new Constant(0));
        cropFilter.setArg("y2", new Constant(0));
    }

    protected void initAdjustmentsFilter(){
        // Creates the colorizer and the colour-adjustment filter, then gives both their starting
        // arguments through resetAdjustmentsFilter.
        colorizer = new ColorizedImage();
        adjustmentsFilter = new ColorAdjustGL();
        resetAdjustmentsFilter();
    }

    /**
     * Can be called again to return both filters to these values: every adjustment at 0 except
     * model_scale at 1, and the colorizer colour white. Both filters read preFilter.
     */
    protected void resetAdjustmentsFilter(){
        colorizer.setArg("source", preFilter);
        colorizer.setArg("color", new Constant(Color.WHITE));
        adjustmentsFilter.setArg("source", preFilter);
        for (String name : new String[]{"brightness", "contrast", "saturation", "hue", "vignetting", "model_x", "model_y"}) {
            adjustmentsFilter.setArg(name, new Constant(0f));
        }
        adjustmentsFilter.setArg("model_scale", new Constant(1f));
    }

    // Access to commonly used filter snippets
    ///////////////////////////////////////////////////////////////////////////

    public Filter getDefaultNoiseFilter() {
        // A 20x20 noise image.
        Filter f = new NoiseImage();
        f.setArg("width", new Constant(20));
        f.setArg("height", new Constant(20));
        return f;
    }

    // Feature requests
    ///////////////////////////////////////////////////////////////////////////
    public String getTopFilterName(){
        // Skips Identity wrappers down the 'source' arguments and names the first other filter.
        // For example, result, pre and source Identities over a LoadImage give the LoadImage's
        // name; 'null' is returned if the chain ends without one.
        Filter f = resultFilter;
        while(f instanceof Identity){
            f = f.getArg("source");
        }
        return f == null ? "null" : f.getName();
    }

    /**
     * Copies the result chain and replaces every filter whose meta_source_priority constant equals
     * MAIN_SOURCE_PRIORITY with one shared Variable; filters at other priorities stay as they are.
     */
    public Filter getVariableResultFilter(){
        if (resultFilter == null) return null;
        Filter f = resultFilter.copy();
        final Variable v = new Variable();
        f.replaceAll(new TypedPredicate<Filter>() {
            @Override
            public boolean eval(Filter filter) {
                if (filter==null) return false;
                Filter prio = filter.getArg("meta_source_priority");
                // equals boxes MAIN_SOURCE_PRIORITY to Integer, so only an Integer constant of
                // 1000000 matches, not a Float or Long of the same value.
                return prio!=null && prio instanceof Constant
                        && ((Constant)prio).getValue().getValue().equals(MAIN_SOURCE_PRIORITY);
            }
        },v);
        return f;
    }

    /**
     * Requests the computing of source properties
     * Delegates to functions that have been defined through "addPropertyComputer" the computation
     * and possible caching of properties of the source as they are required.
     */
    protected void requestComputeSourceProperties(){
        synchronized (sourcePropertiesMutex){
            // We clear saved properties
            sourceProperties = null;
            // Clearing the thread field lets a running worker see it has been replaced, so it
            // stops at its next check or drops its map.
            sourcePropertiesComputeThread = null;
            // We identify our access with the SHA1 of the filter
            sourcePropertiesSHA1 = resultFilter.getSHA1();
            // We get the corresponding data , if it was computed
            Value val = getCache().get(sourcePropertiesSHA1);
            // Only a plain Bitmap already in the cache starts a computation. Otherwise properties
            // stay null until computeSourceProperties is called with a matching SHA1 and bitmap.
            if (val!=null && val.getValue() instanceof Bitmap){
                Log.d(TAG, "@@@@@@@@@@@@@@@@@ computing source property for "+sourcePropertiesSHA1);
                computeSourceProperties(sourcePropertiesSHA1,(Bitmap)val.getValue());
            }
        }
    }

    /**
     * Computes the source properties in a background thread if the SHA1 still matches
     * the requested one.
     */
    public void computeSourceProperties(String sourceSHA1, final Bitmap b){
        synchronized (sourcePropertiesMutex){
            // With no computers registered there is nothing to do, and sourceProperties stays
            // null.
            if (propertyComputers.isEmpty()) return;
            // We have determined that the SHA1 we are now computing data
            // is still the result source filter SHA1.
            if (sourceProperties!=null)
                return;
            else if (!TextUtils.equals(sourceSHA1, sourcePropertiesSHA1))
                return;
            else {
                // We do the job asynchronously in a spawned thread
                Log.d(TAG, "@@@@@@@@@@@@@@@@@ Got SHA1 match - computing source properties");
                sourcePropertiesComputeThread = new Thread() {
                    @Override
                    public void run() {
                        // Results collect in a local map that becomes visible only when published
                        // under the lock, so readers never see a half-filled map.
                        HashMap<String,Object> m = new HashMap<String, Object>();
                        for (Map.Entry<String,Function1> e : propertyComputers.entrySet()){
                            // Checked before each computer, so a replaced worker stops early.
                            if (sourcePropertiesComputeThread!=this) {
                                // Someone created a new thread before we could finish
                                return;
                            }
                            try {
                                m.put(e.getKey(), e.getValue().eval(b));
                            } catch (Throwable throwable) {
                                // A failing computer stores 'Error: ' plus its message instead of
                                // stopping the others.
                                m.put(e.getKey(), "Error: "+throwable.getMessage());
                            }
                        }
                        synchronized (sourcePropertiesMutex){
                            // Publishes only if no newer worker was started in the meantime.
                            if (sourcePropertiesComputeThread==this){
                                // We still hold the latest version!
                                sourceProperties = m;
                            }
                        }
                    }
                };
                sourcePropertiesComputeThread.start();

            }
        }
    }

    /**
     * Registering does not start a computation. The new function is used from the next
     * requestComputeSourceProperties or computeSourceProperties call onward.
     */
    public void addPropertyComputer(String name,Function1 function1){
        synchronized (sourcePropertiesMutex){
            propertyComputers.put(name,function1);
        }
    }

    /**
     * Returns the cached property for the main source
     */
    public Object getSourceProperty(String name){
        // Null until the worker has finished, after each source change, and for a name that was
        // never registered.
        synchronized (sourcePropertiesMutex){
            if (sourceProperties!=null)
                return sourceProperties.get(name);
            else
                return null;
        }
    }

    /**
     * Restricts f to the selection and may change f itself. If f's source is absent or equal to
     * preFilter, f accepts a mask and has none yet, the mask is set on f; otherwise f is wrapped
     * in a MaskBlend against preFilter. In INTENSITY mode only the in-place route exists, and f is
     * returned unmasked when it does not qualify.
     */
    public Filter getFilterWithAreaOfEffect(Filter f){
        if (areaOfEffect.area!=null) {
            // Check other arg
            Filter arg2 = f.getArg("source");
            boolean ok = false;
            // ok mirrors the MaskBlend fallback, whose second source is preFilter; f may only mask
            // itself when it reads that same input.
            if (arg2!=null && !preFilter.equalsIgnoringId(arg2)) {
                ok = false;
            } else {
                ok = true;
            }
            if (areaOfEffect.blendMode!=BlendMode.INTENSITY) {
                // An existing 'source mask' is never overwritten; such filters are wrapped
                // instead.
                if (f.isBlendable() && ok && f.getArg("source mask") == null) {
                    f.setArg("source mask", areaOfEffect.area);
                    f.setArg("blend_type", new Constant("NORMAL"));
                    f.setArg("invert_area",new Constant(!areaOfEffect.negative));
                    return f;
                } else {
                    Filter blend = new MaskBlend();
                    blend.setArg("source", f);
                    blend.setArg("source2", preFilter);
                    blend.setArg("source mask", areaOfEffect.area);
                    blend.setArg("blend_type", new Constant("NORMAL"));
                    blend.setArg("invert_area",new Constant(!areaOfEffect.negative));
                    return blend;
                }
            }
            else{
                if (f.isIntensityBlendable() && ok && f.getArg("source mask") == null) {
                    f.setArg("source mask", areaOfEffect.area);
                    // Here blend_type is an integer code from MaskBlend.blendTypeToInt, while the
                    // other branches pass the string NORMAL.
                    f.setArg("blend_type", new Constant(MaskBlend.blendTypeToInt("INTENSITY_BLEND")));
                    f.setArg("invert_area",new Constant(!areaOfEffect.negative));
                }
                return f;
            }
        }
        else{
            return f;
        }
    }

    /**
     * Blends f1 and f2 through the current mask with the same invert rule as
     * getFilterWithAreaOfEffect; without a mask it returns f1 alone.
     */
    public Filter getCombinedWithAreaOfEffect(Filter f1,Filter f2){
        if (areaOfEffect.area!=null) {
            Filter blend = new MaskBlend();
            blend.setArg("source", f1);
            blend.setArg("source2", f2);
            blend.setArg("source mask", areaOfEffect.area);
            blend.setArg("blend_type", new Constant("NORMAL"));
            blend.setArg("invert_area",new Constant(!areaOfEffect.negative));
            return blend;
        }
        else{
            return f1;
        }
    }

    public boolean hasAreaOfEffect(){
        return areaOfEffect!=null && areaOfEffect.area!=null;
    }

    /**
     * Width over height from pre-evaluating sourceFilter, for example 1.5 for 3000x2000. It is 1
     * when the result type or its size is unknown.
     */
    public float getSourceAspectRatio(PapActivity act){
        float aspectRatio = 1;
        if (sourceFilter==null) return aspectRatio;
        PreValue pv = preEval(sourceFilter,act);
        if (pv==null){
            return aspectRatio;
        }
        else if (pv.getType() instanceof com.bravotec.paplib.filter.type.Bitmap){
            com.bravotec.paplib.filter.type.Bitmap bmpType = (com.bravotec.paplib.filter.type.Bitmap) pv.getType();
            if (bmpType.getWidth()!=null && bmpType.getHeight()!=null){
                aspectRatio = ((float)bmpType.getWidth())/bmpType.getHeight();
            }
        }
        return aspectRatio;
    }

    /**
     * The parameter shadows the sourceFilter field, so any filter can be passed. The size cap and
     * cache come from the activity and its model, not from this model's fields.
     */
    public PreValue preEval(Filter sourceFilter,PapActivity activity){
        // Pre-evaluate the filter to learn its result type
        EvalContext ectx = new EvalContext();
        ectx.context = activity;
        ectx.maxBitmapSize = activity.getModel().getSettings().maxOutputPixelCount;
        ectx.cache = activity.getFilterCache();
        PreValue pv = mEvaluator.preEval(sourceFilter, null,null, ectx);
        return pv;
    }

    /**
     * Writes the interaction's changed constants into f, then stores its result under f's SHA1.
     * The SHA1 is read after the arguments change, so the result is keyed to the updated filter.
     */
    public void confirmProgressiveFilterInteraction(Filter f,ProgressiveState state){
        if (state!=null && state.result!=null){
            Filters.changeConstantArgs(f, state.changedArgs);
            getCache().set(f.getSHA1(),state.result);
        }
    }

    /**
     * Pushes the changed arguments of the current progressive interaction to its filter
     * and stores the interaction result in the cache.
     */
    public void progressiveFilterInteractionCheckpoint() {
        // Same work as confirmProgressiveFilterInteraction for the current interaction. The cast
        // requires interaction to be a FilterBasedProgressiveInteraction, or ClassCastException is
        // thrown.
        if (interaction!=null){
            FilterBasedProgressiveInteraction interaction =
                (FilterBasedProgressiveInteraction) this.interaction;

            Filter f = interaction.getFilter();
            ProgressiveState state = interaction.getState();

            if (state!=null && state.result!=null){
                Filters.changeConstantArgs(f, state.changedArgs);
                getCache().set(f.getSHA1(),state.result);
            }
        }
    }

    /**
     * Always makes a new ref and replaces any ref already stored under the name; getRef reuses an
     * existing one instead.
     */
    public FilterRef addNamedRef(String name) {
        FilterRef f = new FilterRef();
        refsByName.put(name, f);
        return f;
    }

    /**
     * Creates and registers a ref on first use, so callers never receive null.
     */
    public FilterRef getRef(String name) {
        FilterRef f = refsByName.get(name);
        if (f == null) {
            f = new FilterRef();
            refsByName.put(name, f);
        }
        return f;
    }

    /**
     * Multiplies each of the named float constant arguments of the filter by the scaling.
     * Nothing is changed if one of them is not a float constant. Nothing is saved in the
     * filter history; call Model.historyPoint for that.
     */
    public void applyScaling(Filter f,float scaling,String... argumentName){
        Filter[] n = new Filter[argumentName.length];
        for (int i=0;i<argumentName.length;i++){
            Filter g = f.getArg(argumentName[i]);
            // Every argument is checked before any is set, so one non-Float argument leaves the
            // filter untouched.
            if (g==null || !(g instanceof Constant)) return;
            Object k = ((Constant)g).getValue().getValue();
            if (!(k instanceof Float)) return;
            float fs = (((Float)k))*scaling;
            n[i] = new Constant(fs);
        }
        // All arguments are set silently in one call, then validated against maxOutputPixelCount
        // and announced with a single fireChange. For example, a radius of 10 with scaling 1.5
        // becomes 15.
        f.setArgs(argumentName,n,"SILENT");
        mEvaluator.validateArgs(this, f, settings.maxOutputPixelCount);
        f.fireChange(Filter.PRIORITY_0);
    }

    /**
     * Per-argument form of applyScaling: scalings[i] goes with argumentName[i], so the array must
     * be at least as long as the list of names.
     */
    public void applyScalings(Filter f,float[] scalings,String... argumentName){
        Filter[] n = new Filter[argumentName.length];
        for (int i=0;i<argumentName.length;i++){
            Filter g = f.getArg(argumentName[i]);
            if (g==null || !(g instanceof Constant)) return;
            Object k = ((Constant)g).getValue().getValue();
            if (!(k instanceof Float)) return;
            float fs = (((Float)k)) * scalings[i];
            n[i] = new Constant(fs);
        }
        f.setArgs(argumentName,n,"SILENT");
        mEvaluator.validateArgs(this, f, settings.maxOutputPixelCount);
        f.fireChange(Filter.PRIORITY_0);
    }

    /**
     * Subtracts the offset, so x 100 with dx 10 becomes 90. It moves whichever of the two
     * arguments are Float constants, and does nothing, with no validation or change event, when
     * neither is.
     */
    public void applyTranslation(Filter f,float dx,float dy,String xParamName,String yParamName){
        Filter g1 = f.getArg(xParamName);
        Object x = g1!=null && g1 instanceof  Constant ? ((Constant)g1).getValue().getValue() : null;
        Filter g2 = f.getArg(yParamName);
        Object y = g2!=null && g2 instanceof  Constant ? ((Constant)g2).getValue().getValue() : null;

        if (x instanceof Float && y instanceof Float){
            float nx = ((Float)x) - dx;
            float ny = ((Float)y) - dy;
            f.setArgs(new String[]{xParamName,yParamName},new Filter[]{new Constant(nx),new Constant(ny)},"SILENT");
            mEvaluator.validateArgs(this, f, settings.maxOutputPixelCount);
            f.fireChange(Filter.PRIORITY_0);
        }
        else if (x instanceof Float){
            float nx = ((Float)x) - dx;
            f.setArg(xParamName, new Constant(nx), "SILENT");
            mEvaluator.validateArgs(this, f, settings.maxOutputPixelCount);
            f.fireChange(Filter.PRIORITY_0);
        }
        else if (y instanceof Float){
            float ny = ((Float)y) - dy;
            f.setArg(yParamName,new Constant(ny),"SILENT");
            mEvaluator.validateArgs(this,f,settings.maxOutputPixelCount);
            f.fireChange(Filter.PRIORITY_0);
        }
    }

    /**
     * Like applyTranslation, but the offset is multiplied by the filter's scale constant, or 1
     * when that is absent or not a Float. For example, x 100, dx 10 and scale 2 give 80.
     */
    public void applyScalingTranslation(Filter f,float dx,float dy,String xParamName,String yParamName,String scaleParamName){
        Filter g1 = f.getArg(xParamName);
        Object x = g1!=null && g1 instanceof  Constant ? ((Constant)g1).getValue().getValue() : null;
        Filter g2 = f.getArg(yParamName);
        Object y = g2!=null && g2 instanceof  Constant ? ((Constant)g2).getValue().getValue() : null;
        Filter g3 = f.getArg(scaleParamName);
        Object k = g3!=null && g3 instanceof  Constant ? ((Constant)g3).getValue().getValue() : null;

        float s = k instanceof Float ? ((Float)k) : 1.F;

        if (x instanceof Float && y instanceof Float){
            float nx = ((Float)x) - s*dx;
            float ny = ((Float)y) - s*dy;
            f.setArgs(new String[]{xParamName,yParamName},new Filter[]{new Constant(nx),new Constant(ny)},"SILENT");
            mEvaluator.validateArgs(this, f, settings.maxOutputPixelCount);
            f.fireChange(Filter.PRIORITY_0);
        }
        else if (x instanceof Float){
            float nx = ((Float)x) - s*dx;
            f.setArg(xParamName, new Constant(nx), "SILENT");
            mEvaluator.validateArgs(this, f, settings.maxOutputPixelCount);
            f.fireChange(Filter.PRIORITY_0);
        }
        else if (y instanceof Float){
            float ny = ((Float)y) - s*dy;
            f.setArg(yParamName,new Constant(ny),"SILENT");
            mEvaluator.validateArgs(this,f,settings.maxOutputPixelCount);
            f.fireChange(Filter.PRIORITY_0);
        }
    }

    /**
     * Uses the arguments named x and y.
     */
    public void applyTranslation(Filter f,float dx,float dy){
        applyTranslation(f,dx,dy,"x","y");
    }

    /**
     * Computes the picture size used as scaling factor for "pixel type" parameters,
     * according to the current picture referential.
     * @param b the original bitmap, referential for the scaling
     * @return the scaling factor, 0 if there is no bitmap
     */
    public float getPictureScaling(Bitmap b){
        // Without a bitmap it returns 0. For example, a 4000x3000 bitmap gives 4000 for
        // MAX_WIDTH_HEIGHT, 5000 for DIAGONAL and 1500 for HEIGHT2.
        if (b==null) return 0.F;
        int w = b.getWidth();
        int h = b.getHeight();
        switch (pictureReferential){
            case HEIGHT: return h;
            case WIDTH: return w;
            case HEIGHT2: return h/2.F;
            case WIDTH2: return w/2.F;
            case DIAGONAL: return (float)Math.sqrt(w*w+h*h);
            case MAX_WIDTH_HEIGHT: return Math.max(w,h);
            case MIN_WIDTH_HEIGHT: return Math.min(w,h);
            default:
                return h;
        }
    }

    public void setPictureReferential(PictureReferential ref){
        pictureReferential = ref;
    }


    // Grand effects
    ///////////////////////////////////////////////////////////////////////////

    public void initEffectFilters() {
    }

    public void resetEffectFilters() {
    }

    /**
     * In this class only INTENSITY changes behaviour; the other values are just carried into the
     * area of effect.
     */
    public enum BlendMode {
        NORMAL,
        ADD,
        SUB,
        LIGHTEN,
        DARKEN,
        MULTIPLY,
        INTENSITY
    }
}
