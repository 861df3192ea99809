/*
 * Collects stateless helpers for Android UI code: converting dp and centimetres to pixels, handing
 * out view ids, querying media-store paths, converting between RGB ints and HSL triplets, running
 * timed scroll hints, adding children to a LinearLayout with width, height, gravity and margins,
 * drawing centred text, probing the EGL pbuffer limit, reading assets, querying packages, and
 * building clickable or HTML text. The only state shared between calls is the static uniqueId
 * counter behind getUniqueId. The many addToVerticalLinearLayout overloads all funnel into the
 * addToLinearLayout family, which builds LayoutParams and calls addView. rgbToHsl and hslToRgb are
 * inverse conversions.
 */
package com.bravotec.gui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravotec.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for Android UI specific functions
 */
public class AndroidUtils {

    /**
     * Next id returned by getUniqueId below JELLY_BEAN_MR1; it starts at 11111111 and grows by one
     * per call, and being static it is shared by every caller in the process.
     */
    protected static int uniqueId = 11111111;

    /**
     * Class.toString gives the word "class" followed by the full class name, so log lines carry
     * that whole string as their tag.
     */
    public static final String TAG = AndroidUtils.class.toString();

    /**
     * Makes a bitmap background tile in both directions instead of being stretched; a null
     * background or any drawable other than a BitmapDrawable is left untouched.
     */
    public static void fixBackgroundRepeat(View view) {
        Drawable bg = view.getBackground();
        if (bg != null) {
            if (bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    /**
     * Logical density times 160 (DENSITY_DEFAULT), for example density 2.0 gives 320 dpi; this is
     * the bucketed density, not the measured xdpi.
     */
    public static float getDpi(Context context) {
        return context.getResources().getDisplayMetrics().density * DisplayMetrics.DENSITY_DEFAULT;
    }

    /**
     * There are 2.54 cm per inch, so at 320 dpi one centimetre is 320 / 2.54, about 126 px.
     */
    public static float cmToPixels(Context context, float cm) {
        return getDpi(context) * (cm / 2.54f);
    }

    /**
     * Multiplies dp by the display density, so 16 dp on a density of 2.0 becomes 32 px.
     */
    public static float dpToPixels(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * For view creation without a layout file. Emulate View.generateViewId() below jelly bean MR1
     *
     * @return int id
     */
    public static int getUniqueId() {
        // From API 17 the platform generator is used and the static counter is never touched.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) return View.generateViewId();
        else {
            return uniqueId++;
        }
    }

    /**
     * Getting All Images Path.
     *
     * @param context the context
     * @return ArrayList with images Path
     */
    public static List<String> getCameraImages(Context context) {

        // Only the DATA column is requested, and the empty selection imposes no filter, so every
        // external image row is read; the list is pre-sized to the row count.
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null, null);
        List<String> result = new ArrayList<String>(cursor.getCount());
        // moveToFirst is false when there are no rows, which yields an empty list.
        if (cursor.moveToFirst()) {
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            do {
                String path = cursor.getString(column_index_data);
                result.add(path);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * get the actual path from uri_in / defensive coding
     *
     * @param uri_in the uri to resolve
     * @return the path, or null if it can't be found
     */
    public static String getRealPathFromUri(Context context, Uri uri_in) {
        // Any failure, including a null cursor making getCount throw or a missing DATA column, is
        // caught and turns into null; the finally block closes whatever cursor was opened.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri_in, proj, null, null, null);
            if (cursor.getCount() == 0)
                return null;
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // A cursor starts before its first row, so it must be moved there before reading; only
            // the first row's path is returned.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Converts an int rgb to an HSL triplet.
     *
     * @param rgb an RGB int (Android style)
     * @param hsl a 3 element array which holds the resulting HSL components.
     */
    public static void rgbToHsl(int rgb, float[] hsl) {
        // The masks drop the alpha byte, so only the colour channels feed the conversion.
        int r = (rgb & 0xff0000) >> 16;
        int g = (rgb & 0xff00) >> 8;
        int b = rgb & 0xff;

        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;

        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float deltaMaxMin = max - min;

        float h, s;
        // Lightness is the midpoint of the largest and smallest channel.
        float l = (max + min) / 2f;

        // When all three channels are equal the colour is grey, and both hue and saturation are
        // set to 0.
        if (max == min) {
            // Monochromatic
            h = s = 0f;
        } else {
            // Hue is first found in sectors of 60 degrees; when red is largest, (g - b) / delta
            // lies in -1..1 and negatives get 6 added. Example: (255, 0, 128) gives (0 - 0.502) /
            // 1 + 6 = 5.498, which later becomes about 330 degrees.
            if (max == rf) {
                h = (gf - bf) / deltaMaxMin;
                if (h < 0) {
                    h += 6f;
                }
            } else if (max == gf) {
                h = ((bf - rf) / deltaMaxMin) + 2f;
            } else if (max == bf) {
                h = ((rf - gf) / deltaMaxMin) + 4f;
            } else {
                h = 0f;
            }

            // Saturation is the spread divided by the largest spread possible at this lightness;
            // for (255, 0, 128) l is 0.5 and s is 1.
            s = deltaMaxMin / (1f - Math.abs(2f * l - 1f));
        }

        // Converts sectors to degrees, giving a hue in 0..360.
        h = h * 60f;

        hsl[0] = h;
        hsl[1] = s;
        hsl[2] = l;
    }

    /**
     * Converts an HSL triplet into an int (rgb, android)
     *
     * @param hsl HSL triplet of [0->360, 0->1, 0->1]
     * @return an RGB value; alpha is set to ff
     */
    public static int hslToRgb(float[] hsl) {
        // Expects h in 0..360 and s and l in 0..1; c is the gap between the largest and smallest
        // output channel.
        float h = hsl[0];
        float s = hsl[1];
        float l = hsl[2];

        float c = (1f - Math.abs(2 * l - 1f)) * s; // chroma
        float m;
        float rf, gf, bf;

        // h becomes the sector number 0..6, and h2 is h folded into 0..2 so that x, the middle
        // channel, peaks at odd sector boundaries.
        h /= 60f;
        float h2 = h;
        if (h2 >= 4f) {
            h2 -= 4f;
        } else if (h2 >= 2f) {
            h2 -= 2f;
        }
        float x = c * (1f - Math.abs(h2 - 1f));

        // The sector picks which channel receives c, which receives x and which receives 0.
        if (h < 1f) {
            rf = c;
            gf = x;
            bf = 0f;
        } else if (h < 2f) {
            rf = x;
            gf = c;
            bf = 0f;
        } else if (h < 3f) {
            rf = 0f;
            gf = c;
            bf = x;
        } else if (h < 4f) {
            rf = 0f;
            gf = x;
            bf = c;
        } else if (h < 5f) {
            rf = x;
            gf = 0f;
            bf = c;
        } else {
            rf = c;
            gf = 0f;
            bf = x;
        }

        // Adding m lifts all three channels so that their max-min midpoint equals l. Example:
        // (330, 1, 0.5) gives c = 1, h = 5.5, h2 = 1.5, x = 0.5, the last branch, and m = 0, so
        // (255, 0, 128) results.
        m = l - 0.5f * c;
        rf += m;
        gf += m;
        bf += m;

        // Adding 0.5 before the int cast rounds to the nearest value; Color.rgb sets alpha to
        // 0xff.
        return Color.rgb((int) (rf * 255f + 0.5f), (int) (gf * 255f + 0.5f), (int) (bf * 255f + 0.5f));
    }

    /**
     * Converts an HSL triplet into an int (rgb, android)
     *
     * @param hsl   HSL triplet of [0->360, 0->1, 0->1]
     * @param alpha android alpha
     * @return an RGB value with the given alpha
     */
    public static int hslToRgb(float[] hsl, int alpha) {
        // Same computation as the one-argument hslToRgb; only the final packing differs.
        float h = hsl[0];
        float s = hsl[1];
        float l = hsl[2];

        float c = (1f - Math.abs(2 * l - 1f)) * s; // chroma
        float m;
        float rf, gf, bf;

        h /= 60f;
        float h2 = h;
        if (h2 >= 4f) {
            h2 -= 4f;
        } else if (h2 >= 2f) {
            h2 -= 2f;
        }
        float x = c * (1f - Math.abs(h2 - 1f));

        if (h < 1f) {
            rf = c;
            gf = x;
            bf = 0f;
        } else if (h < 2f) {
            rf = x;
            gf = c;
            bf = 0f;
        } else if (h < 3f) {
            rf = 0f;
            gf = c;
            bf = x;
        } else if (h < 4f) {
            rf = 0f;
            gf = x;
            bf = c;
        } else if (h < 5f) {
            rf = x;
            gf = 0f;
            bf = c;
        } else {
            rf = c;
            gf = 0f;
            bf = x;
        }

        m = l - 0.5f * c;
        rf += m;
        gf += m;
        bf += m;

        // The caller's alpha is packed as given, with no range check here.
        return Color.argb(alpha, (int) (rf * 255f + 0.5f), (int) (gf * 255f + 0.5f), (int) (bf * 255f + 0.5f));
    }

    /**
     * Simple script to run at startup that scrolls a view during 2 sec
     *
     * @param scroller the view to scroll
     */

    public static void showHorizontalScrollable(final ScrollView scroller) {
        // Runs for 2000 ms with a tick every 15 ms and sweeps the scroll position from the view's
        // right edge back to its left edge and out again. Example: at tick 500 frac is 0.5, so it
        // scrolls to left + width / 2; onFinish leaves the last position in place.
        final CountDownTimer timer = new CountDownTimer(2000, 15) {
            @Override
            public void onTick(long millisUntilFinished) {
                long tick = 2000 - millisUntilFinished;
                // frac falls from 1 to 0 over the first second and rises back to 1 over the next,
                // so the scroll glides.
                float frac = Math.abs((1000 - tick) / 1000f);
                // The target comes from the view's position in its parent (getLeft and getRight),
                // not from the width of its content.
                int l = scroller.getLeft();
                int r = scroller.getRight();
                int w = r - l;
                int scrollTo = (int) (l + (w * frac));
                scroller.scrollTo(scrollTo, 0);
            }

            @Override
            public void onFinish() {
            }
        };
        timer.start();
    }

    /**
     * Simple script to run at startup that slides each scrollable view in turn, 1.5 sec each
     *
     * @param scrollers args to slide
     */

    public static void showScrollable(final HorizontalScrollView... scrollers) {
        // With no scrollers there is nothing to animate and no timer is started.
        final int n = scrollers.length;
        if (n == 0) return;

        // Each scroller gets its own 1500 ms slot, so the timer runs for n times 1500 ms.
        final CountDownTimer timer = new CountDownTimer(n * 1500L, 15) {
            @Override
            public void onTick(long millisUntilFinished) {
                long millisTot = n * 1500L;
                long tick = millisTot - millisUntilFinished;
                // The elapsed time picks the slot. Example: tick 2000 gives scr 1 and tick2 500,
                // so frac = 1 - |250 / 750|, about 0.667; within a slot frac rises from 0 to 1 at
                // 750 ms and falls back to 0.
                int scr = (int) (tick / 1500.0f); // index of the current scroller
                long tick2 = tick - (scr * 1500L);
                float frac = 1 - Math.abs((750 - tick2) / 750f);
                View scroller = scrollers[scr];
                int l = scroller.getLeft();
                int r = scroller.getRight();
                int w = r - l;
                int scrollTo = (int) (l + (w * frac));
                Log.d(TAG, "Scroll " + scroller + " to " + scrollTo);
                scroller.scrollTo(scrollTo, 0);
                if (scr > 1) {
                    scrollers[scr - 1].scrollTo(0, 0); // reset completed scroller
                }
            }

            @Override
            public void onFinish() {
                // When the timer ends, every scroller is returned to offset 0.
                for (int ii = 0; ii < n; ii++) {
                    scrollers[ii].scrollTo(0, 0); // reset completed scroller
                }
            }
        };
        timer.start();
    }

    /**
     * Width and height may be pixel sizes or the MATCH_PARENT and WRAP_CONTENT constants; the
     * Left, Center and Right variants also set layout gravity, which in a vertical LinearLayout
     * places the child horizontally.
     */
    public static void addToLinearLayout(LinearLayout parent, View child, int childW, int childH) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(childW, childH);
        parent.addView(child, lp);
    }

    public static void addToLinearLayoutLeft(LinearLayout parent, View child, int childW, int childH) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(childW, childH);
        lp.gravity = Gravity.LEFT;
        parent.addView(child, lp);
    }

    public static void addToLinearLayoutCenter(LinearLayout parent, View child, int childW, int childH) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(childW, childH);
        lp.gravity = Gravity.CENTER;
        parent.addView(child, lp);
    }

    public static void addToLinearLayoutRight(LinearLayout parent, View child, int childW, int childH) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(childW, childH);
        lp.gravity = Gravity.RIGHT;
        parent.addView(child, lp);
    }

    /**
     * The four extra values become the child's margins in pixels.
     */
    public static void addToLinearLayout(LinearLayout parent, View child, int childW, int childH, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(childW, childH);
        elp.setMargins(left, top, right, bottom);
        parent.addView(child, elp);
    }

    public static void addToLinearLayoutLeft(LinearLayout parent, View child, int childW, int childH, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(childW, childH);
        elp.setMargins(left, top, right, bottom);
        elp.gravity = Gravity.LEFT;
        parent.addView(child, elp);
    }

    public static void addToLinearLayoutRight(LinearLayout parent, View child, int childW, int childH, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(childW, childH);
        elp.setMargins(left, top, right, bottom);
        elp.gravity = Gravity.RIGHT;
        parent.addView(child, elp);
    }

    public static void addToLinearLayoutCenter(LinearLayout parent, View child, int childW, int childH, int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(childW, childH);
        elp.setMargins(left, top, right, bottom);
        elp.gravity = Gravity.CENTER;
        parent.addView(child, elp);
    }

    /**
     * Fill helpers give the child full parent width and wrapped height; their "padding" arguments
     * are passed on as margins.
     */
    public static void addToVerticalLinearLayoutFill(LinearLayout parent, View child) {
        addToLinearLayout(parent, child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void addToVerticalLinearLayoutFill(LinearLayout parent, View child, int topBottomPadding) {
        // Margins are applied above and below only, with none at the sides.
        addToLinearLayout(parent, child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, topBottomPadding, 0, topBottomPadding);
    }

    public static void addToVerticalLinearLayoutFill(LinearLayout parent, View child, int topBottomPadding, int leftRightPadding) {
        addToLinearLayout(parent, child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
    }

    /**
     * Wrap helpers size the child to its content in both directions.
     */
    public static void addToVerticalLinearLayoutWrap(LinearLayout parent, View child) {
        addToLinearLayout(parent, child, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public static void addToVerticalLinearLayoutWrap(LinearLayout parent, View child, int topBottomPadding) {
        addToLinearLayout(parent, child, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, topBottomPadding, 0, topBottomPadding);
    }

    public static void addToVerticalLinearLayoutWrap(LinearLayout parent, View child, int topBottomPadding, int leftRightPadding) {
        addToLinearLayout(parent, child, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
    }

    public static void addToVerticalLinearLayoutWrapLeft(LinearLayout parent, View child, int topBottomPadding, int leftRightPadding) {
        addToLinearLayoutLeft(parent, child, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
    }

    public static void addToVerticalLinearLayoutWrapRight(LinearLayout parent, View child, int topBottomPadding, int leftRightPadding) {
        addToLinearLayoutRight(parent, child, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
    }

    public static void addToVerticalLinearLayoutWrapCenter(LinearLayout parent, View child, int topBottomPadding, int leftRightPadding) {
        addToLinearLayoutCenter(parent, child, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, leftRightPadding, topBottomPadding, leftRightPadding, topBottomPadding);
    }

    /**
     * Moves view to index 0 of its parent so it is drawn first, behind its siblings; view must
     * have a ViewGroup parent. Example: children [A, B, V, C] with idx 2 become [B, V, C, A] and
     * then [V, C, A, B].
     */
    public static void moveToBackOfParent(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        int idx = parent.indexOfChild(view);
        // bring every view before it to the front, which pushes view to the back
        for (int u = 0; u < idx; u++) {
            // Each call moves the first child to the end, so children that were after it shift down
            // and index 0 is reused; the loop count stays idx because exactly idx views precede this
            // one.
            parent.bringChildToFront(parent.getChildAt(0));
        }
    }

    /**
     * Shifts the text left by half its measured width and, because drawText takes a baseline, down
     * by half its bound height; the halving is integer division.
     */
    public static void drawCenteredText(Canvas c, String txt, Rect r, Paint p) {
        Rect b = new Rect();
        p.getTextBounds(txt, 0, txt.length(), b);
        c.drawText(txt, r.centerX() - (b.width() / 2), r.centerY() + b.height() / 2, p);
    }

    /**
     * Same centring around a point; b.width() / 2 is integer division before the float
     * subtraction, and the result is rounded.
     */
    public static void drawCenteredText(Canvas c, String txt, float x, float y, Paint p) {
        Rect b = new Rect();
        p.getTextBounds(txt, 0, txt.length(), b);
        c.drawText(txt, Math.round(x - (b.width() / 2)), Math.round(y + b.height() / 2), p);
    }

    public static int getMaxTextureSize() {
        // The widest pbuffer that a config of the default EGL display allows bounds the pictures
        // that the GL filters render; 2048 is what every OpenGL ES 2 device offers.
        int max = 2048;
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // On success eglInitialize writes the major version into version[0] and the minor into
        // version[1]; on failure the 2048 default is returned.
        if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            return max;
        }
        int[] count = new int[1];
        // The first call with a null array only reports how many configs exist; the second fills
        // an array of that size.
        EGL14.eglGetConfigs(display, null, 0, 0, count, 0);
        EGLConfig[] configs = new EGLConfig[count[0]];
        EGL14.eglGetConfigs(display, configs, 0, configs.length, count, 0);
        int[] width = new int[1];
        for (EGLConfig config : configs) {
            // max only grows, so configs that report a smaller width leave the 2048 floor in
            // place.
            if (config != null && EGL14.eglGetConfigAttrib(display, config, EGL14.EGL_MAX_PBUFFER_WIDTH, width, 0)) {
                max = Math.max(max, width[0]);
            }
        }
        return max;
    }

    public static String getMimeType(Context context, Uri uri) {
        // content: URIs ask their provider for the type; for other URIs the type comes from the
        // file extension, lower-cased, and a URI without a known extension gives null.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    public static Bitmap getBitmapFromAsset(Context context, String fileName) {
        // try-with-resources closes the asset stream; an IOException yields null, and decodeStream
        // itself returns null for data it cannot decode.
        try (InputStream in = context.getAssets().open(fileName)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read asset " + fileName + ": " + e);
            return null;
        }
    }

    public static String assetToString(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads 4 KB chunks until read returns -1; the bytes are decoded only after all of
            // them are collected, so multi-byte UTF-8 characters split across chunks stay intact.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Cannot read asset " + fileName + ": " + e);
            // Returns an empty string on failure, so callers cannot tell an empty asset from one
            // that could not be read.
            return "";
        }
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones startActivity can launch with this intent.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which
            // becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void setDefaultPreference(Context context, String key, boolean value) {
        // apply writes to disk asynchronously and does not report a result.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Each part of the text between two '#' becomes a link that runs the next action; the '#' are
     * removed.
     */
    public static CharSequence makeClickableBetweenHash(String text, final Runnable... actions) {
        SpannableStringBuilder result = new SpannableStringBuilder();
        // The -1 limit keeps trailing empty parts, so parts at odd indexes always lie between two
        // hashes. Example: "Tap #here# or #there#." gives ["Tap ", "here", " or ", "there", "."],
        // and parts 1 and 3 run actions[0] and actions[1].
        String[] parts = text.split("#", -1);
        for (int i = 0; i < parts.length; i++) {
            int start = result.length();
            result.append(parts[i]);
            // Hash-enclosed parts without a matching action are appended as plain text; clicks
            // reach the spans only if the TextView has a LinkMovementMethod.
            if (i % 2 == 1 && i / 2 < actions.length) {
                final Runnable action = actions[i / 2];
                result.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        action.run();
                    }
                }, start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return result;
    }

    /**
     * Shows the HTML in a padded, scrollable TextView inside a dialog whose OK button just
     * dismisses it; LinkMovementMethod makes its links clickable, and the two-argument fromHtml
     * exists from API 24.
     */
    public static void showHtmlNotice(Context context, String html) {
        TextView text = new TextView(context);
        int padding = (int) dpToPixels(context, 16);
        text.setPadding(padding, padding, padding, padding);
        text.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        text.setMovementMethod(LinkMovementMethod.getInstance());
        ScrollView scroller = new ScrollView(context);
        scroller.addView(text);
        new AlertDialog.Builder(context).setView(scroller).setPositiveButton(android.R.string.ok, null).show();
    }
}
