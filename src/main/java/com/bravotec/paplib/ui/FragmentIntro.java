/*
 * Builds the intro screen, with gallery, camera and recent-picture buttons, and an optional
 * background image from the app's assets that is panned by an animation or centre-cropped. Click
 * handlers and most settings are passed straight to the App object, which onCreateView fetches
 * from the hosting PapActivity before anything else runs. Two worker threads build the
 * recent-picture icon and decode a random background, and they hand their results to the UI thread
 * through runOnUiThread. The paused and backgroundEmpty flags, guarded by the fragment's own
 * monitor, tie onResume and onPause to the background work so that an animation only starts while
 * the fragment is resumed. preloadBackgroundImage separately asks a server for a background, saves
 * it to a PNG on external storage and records its URL and label in the default shared preferences,
 * where setBackgroundLabel reads the label back.
 */
package com.bravotec.paplib.ui;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.bravotec.gui.ImageViewAnimation;
import com.bravotec.paplib.App;
import com.bravotec.paplib.R;
import com.bravotec.paplib.server.BackgroundResponse;
import com.bravotec.util.Bitmaps;
import com.bravotec.util.Log;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Intro fragment whose behaviour a subclass can change by overriding the protected getters and
 * actions, which by default all forward to App.
 */
public class FragmentIntro extends Fragment {

    private static final String TAG = FragmentIntro.class.toString();
    protected ImageView backgroundImage;
    protected App app;
    protected ImageViewAnimation imageViewAnimation;

    protected View rootView;
    protected ImageView titleImage;
    protected TextView labelView;
    /**
     * Set in onPause and cleared in onResume, and read under the same lock in
     * setDrawableAsBackground so that a decode that finishes after a pause does not start an
     * animation.
     */
    protected boolean paused = false;
    /**
     * True when the next onResume must load a new background; onPause sets it again, so each
     * resume picks a fresh random asset.
     */
    protected boolean backgroundEmpty = true;
    protected Random rnd = new Random();

    public static FragmentIntro newInstance() {
        FragmentIntro fragment = new FragmentIntro();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container the fragment has no UI, so no views are built and the fields below
        // stay null.
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_pap_intro, container, false);

        // Every delegating method below reads this field, so it has to be set before the listeners
        // fire or prepareRecentIcon runs.
        app = ((PapActivity) getActivity()).getApp();

        View.OnClickListener onGalleryClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGallery();
            }
        };

        View.OnClickListener onCameraClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCamera();
            }
        };

        View.OnClickListener onRecentClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecentPicture();
            }
        };

        // The three big buttons only forward to onGallery, onCamera and onRecentPicture, so a
        // subclass can override those methods and change what the buttons do.
        rootView.findViewById(R.id.big_load_image_button).setOnClickListener(onGalleryClick);
        rootView.findViewById(R.id.big_camera_button).setOnClickListener(onCameraClick);
        rootView.findViewById(R.id.big_recent_button).setOnClickListener(onRecentClick);

        titleImage = (ImageView) rootView.findViewById(R.id.app_title);

        final int titleId = app.getIntroTitleResId();
        // A zero resource id means the app gives no title image, and the layout's own image is
        // then kept.
        if (titleId != 0) {
            titleImage.setImageResource(titleId);
        }

        labelView = (TextView) rootView.findViewById(R.id.intro_feature_text);
        backgroundImage = (ImageView)rootView.findViewById(R.id.background);

        // Started here and again in onResume, so the icon also shows a picture taken while the
        // fragment was off screen.
        prepareRecentIcon();
        if (hideLabel()) {
            labelView.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>> FragmentIntro.onConfigurationChanged");
        // Lays the action buttons out side by side in landscape and stacked in portrait; this
        // relies on onCreateView having set rootView.
        LinearLayout llMain = (LinearLayout) rootView.findViewById(R.id.new_actions_container);
        llMain.setOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ?
                LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
    }

    @Override
    public void onResume() {
        super.onResume();
        prepareRecentIcon();

        Log.d(TAG, "################### '''''''''' FragmentIntro.onResume()");
        // Clearing paused and taking backgroundEmpty happen under one lock, so a pause cannot fall
        // between them and leave a stale animation running.
        synchronized (this) {
            Log.d(TAG, "################### '''''''''' paused = false;");
            paused = false;
            if (backgroundEmpty) {
                backgroundEmpty = false;
                prepareBackground();
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        getActivity();

        Log.d(TAG, "################### '''''''''' FragmentIntro.onPause()");
        synchronized (this) {
            Log.d(TAG, "################### '''''''''' paused = true;");
            paused = true;
            // Marking the background empty means the next onResume starts a new decode and
            // animation, because the running one is stopped here.
            backgroundEmpty = true;
            if (imageViewAnimation != null) {
                Log.d(TAG, "################### '''''''''' imageViewAnimation.stop();");
                imageViewAnimation.stop();
            }
        }
    }

    /**
     * The protected methods from here to getTitleResId only forward to App and are the places a
     * subclass overrides.
     */
    protected String getRecentPicturePath() {
        return app.getRecentPicturePath();
    }

    protected String getBackgroundLabelString(String labelString) {
        return app.getBackgroundLabelString(labelString);
    }

    protected Object getBackgroundMutex() {
        return app.getBackgroundMutex();
    }

    protected void onGallery() {
        app.onGallery();
    }

    protected void onCamera() {
        app.onCamera();
    }

    protected void onRecentPicture() {
        app.onRecentPicture();
    }

    protected RequestQueue getRequestQueue() {
        return app.getRequestQueue();
    }

    protected String getBackgroundImageServer() {
        return app.getBackgroundImageServer();
    }

    protected boolean hideLabel() {
        return app.hideIntroLabel();
    }

    protected boolean isBackgroundAnimated() {
        return app.isIntroBackgroundAnimated();
    }

    protected int getTitleResId() {
        return app.getIntroTitleResId();
    }

    /**
     * Runs on a new thread because it decodes the recent picture and two drawables from disk. Each
     * state image is the matching button icon with the picture drawn in a circle at the centre
     * whose radius is 30% of the icon width.
     */
    protected void prepareRecentIcon() {

        new Thread() {
            @Override
            public void run() {

                // The thread may start after the fragment is detached or before its view exists,
                // and then there is nothing to update.
                if (!FragmentIntro.this.isAdded() || rootView == null) {
                    return;
                }
                final ImageButton buttonRecent = (ImageButton) rootView.findViewById(R.id.big_recent_button);
                try {
                    String path = getRecentPicturePath();
                    // No recent picture means the button is hidden; a file that cannot be decoded
                    // leaves the button unchanged.
                    if (path == null) {
                        buttonRecent.setVisibility(View.GONE);
                    } else {
                        Bitmap recentBm = BitmapFactory.decodeFile(path);
                        if (recentBm == null) {
                            return;
                        }
                        // Draw the recent picture inside the circle of both button states
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_recent_large_pressed);
                        Bitmap composite = bmp.copy(bmp.getConfig(), true);
                        final float cx = composite.getWidth() / 2.0f;
                        final float cy = composite.getHeight() / 2.0f;
                        // For a 200 by 200 pixel icon this gives a circle centred at (100, 100)
                        // with a radius of 60 pixels.
                        final float rx = composite.getWidth() * 0.3f;
                        Bitmaps.drawBitmapInCircle(recentBm, composite, cx, cy, rx);
                        BitmapDrawable bitmapDrawablePressed = new BitmapDrawable(getResources(), composite);
                        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_recent_large);
                        composite = bmp.copy(bmp.getConfig(), true);
                        Bitmaps.drawBitmapInCircle(recentBm, composite, composite.getWidth() / 2.0f, composite.getHeight() / 2.0f, composite.getWidth() * 0.3f);
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), composite);
                        // The pressed state is added first because a StateListDrawable uses the
                        // first state that matches, and the empty state set matches every state.
                        final StateListDrawable states = new StateListDrawable();
                        states.addState(new int[]{android.R.attr.state_pressed}, bitmapDrawablePressed);
                        states.addState(new int[]{}, bitmapDrawable);
                        // The drawable is built off the UI thread, but it may only be set on the
                        // view from the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonRecent.setImageDrawable(states);
                            }
                        });
                    }
                } catch (Throwable t) {
                    // Any failure, including running out of memory while decoding, hides the
                    // button when the fragment is still attached.
                    if (FragmentIntro.this.isAdded() && rootView != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                buttonRecent.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        }.start();
    }

    protected void prepareBackground() {
        new Thread() {
            public void run() {
                // Called from onResume on a new thread; the attach check stops getActivity() from
                // being used after the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                try {
                    // Every file in the assets folder "background" is a candidate; with no files
                    // the background is left as it is.
                    final String[] names = getActivity().getAssets().list("background");

                    if (names.length > 0) {
                        // nextInt(names.length) picks an index from 0 to length - 1, for example 0
                        // to 4 for five files.
                        InputStream is = getActivity().getAssets().open("background/" + names[rnd.nextInt(names.length)]);
                        Drawable background = Drawable.createFromStream(is, null);

                        // Filtering is switched off so scaled pixel art stays sharp instead of
                        // blurring.
                        background.setFilterBitmap(false);

                        setDrawableAsBackground(background);
                    }

                } catch (final Throwable t) {
                    // Failures are reported through the activity, and a failure while reporting,
                    // for example after the activity is gone, is swallowed so the worker thread
                    // ends quietly.
                    try {
                        ((PapActivity) getActivity()).sendGoogleAnalyticsException(t, false);
                    } catch (Throwable ignored) {
                    }
                }

            }
        }.start();
    }

    /**
     * Both before posting and again on the UI thread the fragment has to be attached, because it
     * can be detached while the runnable waits in the queue.
     */
    private void setDrawableAsBackground(final Drawable d) {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (!isAdded()) {
                    return;
                }

                backgroundImage.setImageDrawable(d);

                Log.d(TAG, "################### '''''''''' prepareBackground()");
                // Uses the same monitor as onResume and onPause, so the paused check and the
                // animation start cannot interleave with a pause.
                synchronized (FragmentIntro.this) {
                    Log.d(TAG, "################### '''''''''' prepareBackground/synchronized");
                    // When paused the drawable is still set, but no animation starts; the next
                    // onResume loads a background again.
                    if (!paused) {
                        Log.d(TAG, "################### '''''''''' prepareBackground/new ImageViewAnimation");
                        backgroundImage.setScaleType(ImageView.ScaleType.MATRIX);
                        // Any earlier animation is stopped before it is replaced or dropped, so
                        // only one animation drives the image view at a time.
                        if (imageViewAnimation != null) {
                            imageViewAnimation.stop();
                        }
                        // ImageViewAnimation takes the view in MATRIX scale mode, which was set
                        // above; without animation the scale mode is switched to CENTER_CROP so
                        // the image fills the view.
                        if (isBackgroundAnimated()) {
                            imageViewAnimation = new ImageViewAnimation(backgroundImage);
                        } else {
                            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }
                    }
                }
            }
        });
    }

    private void setBackgroundLabel() {
        // Reads the label that preloadBackgroundImage saves next to the downloaded image; a
        // missing or empty label leaves the text view as it is.
        final String label = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("currentBackgroundLabel", null);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (label != null && !label.isEmpty()) {
                    labelView.setText(getBackgroundLabelString(label));
                }
            }
        });
    }

    /**
     * Loads a background from the server in three steps: a Volley GET whose body Gson parses into
     * BackgroundResponse, an image load of its url, and a worker thread that writes the bitmap to
     * a file and then records the url and label.
     */
    protected void preloadBackgroundImage() {
        final String imageServer = getBackgroundImageServer();
        // A null server address switches the download off entirely.
        if (imageServer == null) {
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The URL of the last saved image, read before the request so the response can be compared
        // with it.
        final String current = prefs.getString("currentBackgroundUrl", null);

        StringRequest request = new StringRequest(Request.Method.GET, imageServer,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(final String response) {
                        try {
                            Log.d(TAG, "°°°°°°°°°°°° Intro image is : " + response);

                            final BackgroundResponse br = new Gson().fromJson(response, BackgroundResponse.class);

                            Log.d(TAG, "°°°°°°°°°°°° Intro image object is : " + br);

                            // TextUtils.equals treats two nulls as equal, so a response without a
                            // url and no saved url also stops here.
                            if (TextUtils.equals(current, br.url)) {
                                Log.d(TAG, "°°°°°°°°°°°° image is already loaded");
                                return;
                            }

                            ImageLoader.getInstance().loadImage(br.url, new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, final Bitmap bitmap) {
                                    Log.d(TAG, "°°°°°°°°°°°°° got background image from web : " + bitmap);

                                    // Compressing and writing the file is done on a new thread
                                    // instead of in the image loader's completion callback.
                                    new Thread() {
                                        public void run() {
                                            // The App's shared mutex makes writes to the
                                            // background file run one at a time, and so does any
                                            // other code that locks it.
                                            synchronized (getBackgroundMutex()) {
                                                try {
                                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                                    bitmap.compress(Bitmap.CompressFormat.PNG, 95, stream);

                                                    // Every download overwrites this one fixed file in
                                                    // the external storage root.
                                                    File file = new File(Environment.getExternalStorageDirectory() + File.separator + "8bit_background.png");

                                                    FileOutputStream fileOutputStream = null;
                                                    try {
                                                        file.createNewFile();
                                                        fileOutputStream = new FileOutputStream(file);
                                                        fileOutputStream.write(stream.toByteArray());
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        // When the write fails nothing is recorded, so the
                                                        // same URL is fetched again next time.
                                                        return;
                                                    } finally {

                                                        if (fileOutputStream != null) {
                                                            try {
                                                                fileOutputStream.close();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    Log.d(TAG, "°°°°°°°°°°°°° background was written to : " + file.getAbsolutePath());

                                                    // The URL and label are saved only once the file write
                                                    // succeeded, so a later response with the same URL can
                                                    // try the write again.
                                                    prefs.edit().putString("currentBackgroundUrl", br.url).putString("currentBackgroundLabel", br.label).commit();

                                                } catch (Throwable ignored) {

                                                }
                                            }
                                        }
                                    }.start();
                                }
                            });
                        } catch (Throwable t) {

                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Couldn't get image url: " + error);
            }
        });

        // The request is only queued here; both listeners are called later by the request queue.
        getRequestQueue().add(request);
    }
}
