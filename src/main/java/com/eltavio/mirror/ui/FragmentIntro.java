/*
 * Builds an intro screen with four buttons, a round thumbnail of the recent picture and a
 * full-screen background picture. Each button waits 300 ms, then hands off to the App or the
 * MirrorActivity. The background has two sources: preloadBackgroundImage fetches JSON from a
 * server URL, downloads the picture it names, saves it as a PNG on external storage and shows it,
 * while prepareBackground, run from onResume, shows that saved PNG or else a random picture from
 * the "background" asset folder. Both sources end in setDrawableAsBackground, which moves to the
 * UI thread and starts a zoom animation unless the fragment is paused. The paused and
 * backgroundEmpty flags are guarded by the fragment's own monitor, and the saved PNG by the App's
 * background mutex.
 */
package com.eltavio.mirror.ui;

import android.Manifest;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.eltavio.mirror.MirrorActivity;
import com.eltavio.mirror.R;
import com.google.gson.Gson;
import com.bravotec.gui.ImageViewAnimation;
import com.bravotec.paplib.App;
import com.bravotec.paplib.server.BackgroundResponse;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Crash;
import com.bravotec.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class FragmentIntro extends Fragment {
    /**
     * Class.toString() prefixes the name with "class ", so log lines carry the full qualified
     * class name.
     */
    private static final String TAG = FragmentIntro.class.toString();
    protected View rootView;
    protected App app;
    protected ImageView backgroundImage;
    protected ImageView titleImage;
    protected ImageView recentImage;
    protected ImageViewAnimation imageViewAnimation;
    /**
     * Written in onPause and onResume and read in setDrawableAsBackground, each time while holding
     * this fragment's monitor, so a background that arrives late does not start an animation on a
     * paused screen.
     */
    protected boolean paused = false;
    /**
     * Starts true so the first onResume loads a background, and onPause sets it back to true, so
     * every resume loads the background again.
     */
    protected boolean backgroundEmpty = true;
    protected TextView labelView;

    /**
     * Chooses which asset picture prepareBackground uses when no saved picture can be read.
     */
    protected Random rnd = new Random();

    public static FragmentIntro newInstance() {
        return new FragmentIntro();
    }

    /**
     * Reads the label stored by preloadBackgroundImage and sets it on the UI thread; a null or
     * empty label leaves the text unchanged.
     */
    private void setBackgroundLabel() {
        final String backgroundLabel = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("currentBackgroundLabel", null);
        final FragmentIntro intro = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (backgroundLabel != null && !backgroundLabel.isEmpty()) {
                    labelView.setText(intro.getBackgroundLabelString(backgroundLabel));
                }
            }
        });
    }

    /**
     * May be called from worker threads. isAdded is checked before posting and again inside the
     * posted task, because the fragment can be detached in between and getActivity would then
     * return null.
     */
    private void setDrawableAsBackground(final Drawable drawable) {
        if (isAdded()) {
            final FragmentIntro intro = this;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        intro.backgroundImage.setImageDrawable(drawable);
                        Log.d(TAG, "################### '''''''''' prepareBackground()");
                        // intro is this fragment, so this is the same monitor that onPause and
                        // onResume hold while they change paused.
                        synchronized (intro) {
                            Log.d(TAG, "################### '''''''''' prepareBackground/synchronized");
                            if (!paused) {
                                Log.d(TAG, "################### '''''''''' prepareBackground/new ImageViewAnimation");
                                // MATRIX is set first so the animation can move the picture
                                // through the view's matrix; the non-animated branch replaces it
                                // with CENTER_CROP.
                                intro.backgroundImage.setScaleType(ImageView.ScaleType.MATRIX);
                                // Stops the previous animation so two animations never drive the
                                // same ImageView after a second background arrives.
                                if (imageViewAnimation != null) {
                                    imageViewAnimation.stop();
                                }
                                if (intro.isBackgroundAnimated()) {
                                    imageViewAnimation = new ImageViewAnimation(intro.backgroundImage, new ImageViewAnimation.Parameters("ZOOM_IN_OUT", 0.1f, (float) (Math.PI * .75)));
                                } else {
                                    intro.backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * These protected accessors forward to the App assigned in onCreateView, so they must not be
     * called before onCreateView has run, and a subclass can override any of them.
     */
    protected RequestQueue getRequestQueue() {
        return app.getRequestQueue();
    }

    protected int getTitleResId() {
        return app.getIntroTitleResId();
    }

    protected String getRecentPicturePath() {
        return app.getRecentPicturePath();
    }

    protected String getBackgroundImageServer() {
        return app.getBackgroundImageServer();
    }

    protected String getBackgroundLabelString(String str) {
        return app.getBackgroundLabelString(str);
    }

    protected boolean hideLabel() {
        return app.hideIntroLabel();
    }

    /**
     * Returns true here; a subclass that returns false gets a still CENTER_CROP background in
     * setDrawableAsBackground.
     */
    protected boolean isBackgroundAnimated() {
        return true;
    }

    /**
     * Shared lock around the saved PNG, held by the writer thread in preloadBackgroundImage and by
     * the reader in prepareBackground, so a half-written file is never decoded.
     */
    protected Object getBackgroundMutex() {
        return app.getBackgroundMutex();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>> FragmentIntro.onConfigurationChanged");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container the fragment gets no view, and rootView stays null, which makes
        // prepareRecentIcon return early.
        if (container == null) {
            // It's not displayed, we don't need to do anything
            return null;
        }
        try {
            rootView = inflater.inflate(R.layout.fragment_intro, container, false);
            // The host activity must be a PapActivity; if it is not, the cast throws and the catch
            // below returns an empty layout.
            app = ((PapActivity) getActivity()).getApp();
            View.OnClickListener galleryClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Handler() is bound to the UI thread's looper, so onGallery runs on the UI
                    // thread 300 ms after the tap; the other three buttons follow the same
                    // pattern.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onGallery();
                        }
                    }, 300);
                }
            };
            View.OnClickListener cameraClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onCamera();
                        }
                    }, 300);
                }
            };
            View.OnClickListener recentClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onRecentPicture();
                        }
                    }, 300);
                }
            };
            View.OnClickListener generatorsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onGenerator();
                        }
                    }, 300);
                }
            };
            rootView.findViewById(R.id.big_load_image_button).setOnClickListener(galleryClickListener);
            rootView.findViewById(R.id.big_camera_button).setOnClickListener(cameraClickListener);
            rootView.findViewById(R.id.big_recent_button).setOnClickListener(recentClickListener);
            rootView.findViewById(R.id.big_generator_button).setOnClickListener(generatorsClickListener);

            titleImage = rootView.findViewById(R.id.app_title);
            backgroundImage = rootView.findViewById(R.id.background);
            // Load the recent picture thumbnail
            prepareRecentIcon();
            // Ask the background server for its current picture; it shows once loaded.
            preloadBackgroundImage();
            return rootView;
        } catch (Throwable e) {
            // Any failure while building the view is logged and replaced by an empty LinearLayout,
            // so the activity still gets a view and does not crash.
            Crash.logException(e);
            return new LinearLayout(getContext());
        }
    }

    protected void onGallery() {
        app.onGallery();
    }

    protected void onCamera() {
        app.onCamera();
    }

    /**
     * The recent picture is read from a file path, so the App call goes through the activity's
     * permission handler with READ_EXTERNAL_STORAGE; with no attached activity nothing happens.
     */
    protected void onRecentPicture() {

        MirrorActivity activity = (MirrorActivity) getActivity();
        if (activity != null) {
            activity.getPermissionHandler().checkAndRun(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                app.onRecentPicture();
                                                            }
                                                        }, Manifest.permission.READ_EXTERNAL_STORAGE
            );
        }
    }

    /**
     * Does nothing when the fragment is detached and getActivity returns null.
     */
    protected void onGenerator() {
        MirrorActivity activity = (MirrorActivity) getActivity();
        if (activity != null) {
            activity.showGenerators();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity();
        Log.d(TAG, "################### '''''''''' FragmentIntro.onPause()");
        // Under the fragment's monitor, marks the screen paused, asks for a fresh background on
        // the next resume, and stops any running animation.
        synchronized (this) {
            Log.d(TAG, "################### '''''''''' paused = true;");
            paused = true;
            backgroundEmpty = true;
            if (imageViewAnimation != null) {
                Log.d(TAG, "################### '''''''''' imageViewAnimation.stop();");
                imageViewAnimation.stop();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilt on every resume, since the recent picture path can change while the screen is
        // hidden.
        prepareRecentIcon();

        Log.d(TAG, "################### '''''''''' FragmentIntro.onResume()");
        synchronized (this) {
            Log.d(TAG, "################### '''''''''' paused = false;");
            paused = false;
            // Only loads when onPause (or construction) left the flag set, and clears it first, so
            // repeated resumes without a pause do not start several loader threads.
            if (backgroundEmpty) {
                backgroundEmpty = false;
                prepareBackground();
            }
        }
    }

    protected void preloadBackgroundImage() {

        final String url = getBackgroundImageServer();

        // With no server URL nothing is requested, and the background comes only from
        // prepareBackground.
        if (url != null) {
            final FragmentIntro intro = this;
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The saved URL is read when the request is built, not when the response arrives.
            final String currentUrl = prefs.getString("currentBackgroundUrl", null);
            final StringRequest stringRequest = new StringRequest(
                    Request.Method.GET,
                    url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String json) {
                            try {
                                Log.d(TAG, "°°°°°°°°°°°° Intro image is : " + json);
                                final BackgroundResponse bresp = new Gson().fromJson(json, BackgroundResponse.class);
                                Log.d(TAG, "°°°°°°°°°°°° Intro image object is : " + bresp);
                                // TextUtils.equals treats two nulls as equal. If the server still
                                // names the saved URL, the download is skipped and the picture
                                // already shown by prepareBackground stays.
                                if (TextUtils.equals(currentUrl, bresp.url)) {
                                    Log.d(TAG, "°°°°°°°°°°°° image is already loaded");
                                    return;
                                }
                                ImageLoader.getInstance().loadImage(bresp.url, new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String resourceUri, View v, final Bitmap bitmap) {
                                        // bitmap is ready
                                        Log.d(TAG, "°°°°°°°°°°°°° got background image from web : " + bitmap);
                                        // Compressing and writing the file happen on a new thread,
                                        // off the thread that delivers the loaded bitmap.
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                // Holding the mutex for the whole write keeps
                                                // prepareBackground from reading the file until it
                                                // is complete.
                                                synchronized (getBackgroundMutex()) {
                                                    try {
                                                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                                                        // PNG is lossless, so the quality argument of 95 has
                                                        // no effect on the output.
                                                        bitmap.compress(Bitmap.CompressFormat.PNG, 95, bytes);
                                                        File f = new File(Environment.getExternalStorageDirectory() + File.separator + "8bit_background.png");
                                                        FileOutputStream fo = null;
                                                        boolean written = false;
                                                        try {
                                                            // createNewFile returns false when the file already
                                                            // exists; the FileOutputStream then truncates and
                                                            // overwrites it.
                                                            f.createNewFile();
                                                            fo = new FileOutputStream(f);
                                                            fo.write(bytes.toByteArray());
                                                            written = true;
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        } finally {
                                                            if (fo != null) {
                                                                try {
                                                                    fo.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                        Log.d(TAG, "°°°°°°°°°°°°° background was written to : " + f.getAbsolutePath());
                                                        // The URL and label are saved only once the file write
                                                        // above succeeded, so a later response with the same
                                                        // URL can try the write again.
                                                        if (written) {
                                                            prefs.edit()
                                                                    .putString("currentBackgroundUrl", bresp.url)
                                                                    .putString("currentBackgroundLabel", bresp.label)
                                                                    .commit();
                                                        }
                                                        // The bitmap is shown from memory even when the
                                                        // write failed, so the screen updates either way.
                                                        intro.setDrawableAsBackground(new BitmapDrawable(intro.getResources(), bitmap));
                                                    } catch (Throwable e) {
                                                    }
                                                }
                                            }
                                        }.start();
                                    }
                                });
                            } catch (Throwable e) {
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed request only logs; the background chosen by prepareBackground
                    // stays.
                    Log.e(TAG, "Couldn't get image url: " + error);
                }
            }
            );
            getRequestQueue().add(stringRequest);
        }
    }

    /**
     * Runs on a worker thread because listing assets and decoding pictures are blocking I/O.
     */
    protected void prepareBackground() {
        final FragmentIntro intro = this;
        new Thread() {
            @Override
            public void run() {
                if (intro.isAdded()) {
                    try {
                        // The asset list is read before the saved file is checked, so an error
                        // here skips both sources and goes to the catch.
                        String[] images = intro.getActivity().getAssets().list("background");
                        // The picture last fetched from the background server, when there is one.
                        Drawable d = null;
                        // The same mutex as the writer in preloadBackgroundImage, so the PNG is
                        // never read while it is being written.
                        synchronized (getBackgroundMutex()) {
                            File stored = new File(Environment.getExternalStorageDirectory() + File.separator + "8bit_background.png");
                            if (stored.isFile()) {
                                d = Drawable.createFromPath(stored.getPath());
                            }
                        }
                        // Falls back to a random asset only when the saved picture is missing or
                        // failed to decode and the folder is not empty. For example, with 3 files
                        // nextInt(3) returns 0, 1 or 2.
                        if (d == null && images.length > 0) {
                            d = Drawable.createFromStream(intro.getActivity().getAssets().open("background" + "/" + images[intro.rnd.nextInt(images.length)]), null);
                        }
                        if (d != null) {
                            // Turns off bilinear filtering, so scaling and zooming keep hard pixel
                            // edges instead of blurring them.
                            d.setFilterBitmap(false);
                            intro.setDrawableAsBackground(d);
                        }
                    } catch (Throwable e) {
                        // Errors are reported through the activity; the inner catch covers a
                        // detached fragment, where getActivity returns null or the cast fails.
                        try {
                            ((PapActivity) getActivity()).sendGoogleAnalyticsException(e, false);
                        } catch (Throwable nested) {
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Decodes the recent picture and draws it into a circle on a worker thread, then posts the
     * finished bitmap or the hidden button to the UI thread.
     */
    protected void prepareRecentIcon() {
        final FragmentIntro intro = this;
        new Thread() {
            @Override
            public void run() {
                // Returns early when the fragment is detached or onCreateView produced no
                // rootView, since the views below would be missing.
                if (!intro.isAdded() || intro.rootView == null) {
                    return;
                }
                final View recentButton = intro.rootView.findViewById(R.id.big_recent_button);
                recentImage = intro.rootView.findViewById(R.id.recent_image);
                try {
                    String recentPicturePath = intro.getRecentPicturePath();
                    // A null path means there is no recent picture, so the button is removed from
                    // the layout with GONE.
                    if (recentPicturePath == null) {
                        // Disable
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recentButton.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        final Bitmap fileBitmap = BitmapFactory.decodeFile(recentPicturePath);
                        // decodeFile returns null for a missing or unreadable file; the icon is
                        // then left as it was.
                        if (fileBitmap != null) {
                            Bitmap circleBmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_recent_white);
                            // Bitmaps decoded from resources are immutable, so a mutable copy is
                            // made to draw the picture into.
                            final Bitmap circleCloneBmp = circleBmp.copy(circleBmp.getConfig(), true);
                            // Centres the circle in the icon with a radius of 116/168 of half its
                            // width; for a 168-pixel icon that is 116 / 2 = 58 pixels.
                            Bitmaps.drawBitmapInCircle(fileBitmap, circleCloneBmp, circleCloneBmp.getWidth() / 2.0f, circleCloneBmp.getHeight() / 2.0f, 116.0f * circleCloneBmp.getWidth() / 168.0f / 2);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    recentImage.setImageBitmap(circleCloneBmp);
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                    // make sure we're not called unattached
                    if (intro.isAdded() && intro.rootView != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        }.start();
    }
}
