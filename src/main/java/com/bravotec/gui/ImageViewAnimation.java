/*
 * Pans and zooms an ImageView's picture over time on a background thread. The constructor starts a
 * thread that waits for the view to be laid out, then runs one of two step models chosen by
 * Parameters.name. InnerRectangleBounce drifts a view-sized window around the drawable while its
 * scale creeps up and down; ZoomInOut swings the scale on a cosine around the drawable's center.
 * Each step yields a center and scale in drawable pixels, which the client turns into an image
 * matrix set on the UI thread. The loop reads the shared stopped flag, set by stop(), before every
 * step.
 */
package com.bravotec.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.bravotec.util.Log;

import java.util.Random;

public class ImageViewAnimation {

    public static final String TAG = ImageViewAnimation.class.toString();

    /**
     * Values of Parameters.name; any other name makes the worker thread run no animation and exit.
     */
    public static final String RECTANGLE_BOUNCE = "RECTANGLE_BOUNCE";
    public static final String ZOOM_IN_OUT = "ZOOM_IN_OUT";

    /**
     * Callback contract for the animate loops: isAnimationStopped is polled before each step,
     * onNewRectanglePosition gets each new center and scale on the looping thread, and onError
     * gets whatever ends the loop abnormally.
     */
    public interface AnimationClient {
        public void onNewRectanglePosition(float centerX, float centerY, float scale);
        public boolean isAnimationStopped();
        public void onError(Throwable t);
    }

    /**
     * Step model for a window of inner size moving inside an outer rectangle: s is the window
     * scale, so its drawn size is sx by sy around (cx, cy), and dx, dy and ds are the per-step
     * motion and scale factor.
     */
    public static class InnerRectangleBounce {
        protected Random rnd = new Random();

        float MAXSPEED; // Relative speed compared to the screen size
        /**
         * Bounds each scale factor: ds stays within 1 ± MAXSCALE/2, that is 0.9975 to 1.0025.
         */
        float MAXSCALE = 0.005f;
        /**
         * Once the outer is at least maxZoom times the window on its tighter axis the window is
         * made to grow, and once the window overflows an axis it is made to shrink; in between, ds
         * keeps its value except after a bounce.
         */
        float maxZoom;

        public float cx, dx, sx, cy, dy, sy, s, ds;
        public float innerWidth;
        public float innerHeight;
        public float outerWidth;
        public float outerHeight;

        public InnerRectangleBounce(float aInnerWidth, float aInnerHeight, float aOuterWidth, float aOuterHeight) {
            this(aInnerWidth, aInnerHeight, aOuterWidth, aOuterHeight, 0.25f);
        }

        public InnerRectangleBounce(float aInnerWidth, float aInnerHeight, float aOuterWidth, float aOuterHeight, float speed) {
            this(aInnerWidth, aInnerHeight, aOuterWidth, aOuterHeight, speed, 4f);
        }

        public InnerRectangleBounce(float aInnerWidth, float aInnerHeight, float aOuterWidth, float aOuterHeight, float speed, float zoom) {
            this.innerWidth = aInnerWidth;
            this.innerHeight = aInnerHeight;
            this.outerWidth = aOuterWidth;
            this.outerHeight = aOuterHeight;

            MAXSPEED = speed;
            maxZoom = zoom;

            // Make sure we are inside in start position
            cx = aOuterWidth * 0.45f + rnd.nextFloat() * aOuterWidth * 0.1f;
            // Both centers start in the middle tenth of their axis, 45% to 55%.
            cy = 0.45f * aOuterHeight + rnd.nextFloat() * aOuterHeight * 0.1f;
            // The largest scales that keep the window inside the outer edges around that center;
            // e.g. outer width 1000, cx 500 and inner width 200 give s1 = min(5, 5) = 5. Taking
            // the smaller of both axes makes the window fit on each.
            float s1 = Math.min(cx * 2f / aInnerWidth, (aOuterWidth - cx) * 2f / aInnerWidth);
            float s2 = Math.min(cy * 2f / aInnerHeight, (aOuterHeight - cy) * 2f / aInnerHeight);
            s = Math.min(s1, s2);
            sx = s * aInnerWidth;
            sy = s * aInnerHeight;

            // Only the direction of this random start velocity survives, since iterate()
            // renormalizes the length on its first call.
            dx = (rnd.nextFloat() - 0.5f) * aOuterWidth * MAXSPEED;
            dy = (rnd.nextFloat() - 0.5f) * aOuterHeight * MAXSPEED;
            ds = (rnd.nextFloat() - 0.5f) * MAXSCALE + 1f;

        }


        /**
         * One step: move and rescale, clamp the window back inside, pick the next scale factor,
         * reverse velocity on an axis that hit an edge while moving toward it, then steer and
         * normalize the velocity.
         */
        public void iterate() {

            cx += dx;
            cy += dy;
            s *= ds;

            sx = s * innerWidth;
            sy = s * innerHeight;

            boolean bounceX = false;
            boolean bounceY = false;
            // A left overflow pushes the window back to the edge but counts as a bounce only when
            // moving left, so a window pushed in by growth keeps its direction.
            if (cx - sx / 2 < 0) {
                cx = sx / 2;
                if (dx < 0)
                    bounceX = true;
            }
            // If the left side bounced and the right still overflows, the window is wider than the
            // outer rectangle, so it is centered on that axis.
            if (cx + sx / 2 > outerWidth) {
                if (! bounceX) {
                    cx = outerWidth - sx / 2;
                    if (dx > 0)
                        bounceX = true;
                }
                else {
                    cx = outerWidth / 2f;
                }
            }

            // Unlike the horizontal case, a top overflow counts as a bounce whatever the sign of
            // dy.
            if (cy - sy / 2 < 0) {
                cy = sy / 2;
                bounceY = true;
            }
            if (cy + sy / 2 > outerHeight) {
                if (! bounceY) {
                    cy = outerHeight - sy / 2;
                    if (dy > 0)
                        bounceY = true;
                }
                else {
                    cy = outerHeight / 2f;
                }
            }

            // Do we have an element that is smaller than the view?
            boolean ableToZoom = true;
            // E.g. outer 1000 by 800, maxZoom 4 and window 300 by 240 give min(3.33, 3.33) < 4, so
            // ableToZoom is false and ds is kept.
            if (sx < outerWidth && sy < outerHeight) { // Yes
                if (Math.min(outerWidth / sx, outerHeight / sy) < maxZoom)
                    ableToZoom = false;
            }

            if (ableToZoom) {
                if (sx < outerWidth && sy < outerHeight) {
                    ds = 1f + rnd.nextFloat() * MAXSCALE * 0.5f;
                }
                else {
                    ds = 1f + rnd.nextFloat() * -MAXSCALE * 0.5f;
                }
            }

            // A bounce draws a new random speed pointing away from the edge; inside the zoom band
            // it also redraws ds around 1, so the zoom direction may flip.
            if (bounceX) {
                if (this.dx < 0)
                    dx = rnd.nextFloat() * 0.5f * outerWidth * MAXSPEED;
                else
                    dx = rnd.nextFloat() * -0.5f * outerWidth * MAXSPEED;
                if ( ! ableToZoom)
                    ds = 1f + (rnd.nextFloat() - 0.5f) * MAXSCALE;
            }

            if (bounceY) {
                if (this.dy < 0)
                    dy = rnd.nextFloat() * 0.5f * outerHeight * MAXSPEED;
                else
                    dy = rnd.nextFloat() * -0.5f * outerHeight * MAXSPEED;
                if ( ! ableToZoom)
                    ds = 1f + (rnd.nextFloat() - 0.5f) * MAXSCALE;
            }


            if (dx * dy == 0)
                dx = 1f;

            // Make sure the speed is non zero and oriented properly
            if (outerWidth > outerHeight) {
                // Steers toward the outer diagonal: on a wide outer |dy|/|dx| is capped at H/W,
                // otherwise |dx|/|dy| is capped at W/H. E.g. outer 1000 by 500 with dx 1 and dy 2
                // gives dy 0.5.
                if (Math.abs(dy) * outerWidth > Math.abs(dx) * outerHeight)
                    dy = Math.abs(dx * outerHeight / outerWidth) * Math.signum(dy);
            }
            else {
                if (Math.abs(dy) * outerWidth < Math.abs(dx) * outerHeight)
                    dx = Math.abs(dy * outerWidth / outerHeight) * Math.signum(dx);
            }

            // Now renormalize so that the final speed is what we want
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Every step gets this length whatever was drawn; e.g. MAXSPEED 0.25 with outer 1000
            // by 800 gives 0.25*800/500 = 0.4 drawable pixels per step.
            float targetSpeed = MAXSPEED * Math.min(outerWidth, outerHeight) / 500f;
            if (d != 0f) {
                dx = dx * targetSpeed / d;
                dy = dy * targetSpeed / d;
            }

        }

    }


    /**
     * Loops on the calling thread: one step, one callback, then a 15 ms sleep, so at most about 66
     * updates per second. Any Throwable, including one from the client's own callback or an
     * interrupt in sleep, ends the loop and goes to onError.
     */
    public void animateInnerRectangleBounce(float innerWidth, float innerHeight, float outerWidth, float outerHeight, AnimationClient client) {

        try {

            InnerRectangleBounce bounce = new InnerRectangleBounce(innerWidth, innerHeight, outerWidth, outerHeight);

            while ( ! client.isAnimationStopped()) {

                bounce.iterate();
                client.onNewRectanglePosition(bounce.cx, bounce.cy, bounce.s);

                Thread.sleep(15L);

            }

        }
        catch (Throwable t) {
            client.onError(t);
        }

    }

    /**
     * Keeps the window centered in the outer rectangle and swings its scale with a cosine;
     * fittingScale is the largest scale at which the whole window fits inside.
     */
    public static class ZoomInOut {
        public float innerWidth;
        public float innerHeight;
        public float outerWidth;
        public float outerHeight;
        public float cx, cy, s, sx, sy, dx, dy, ds;
        public float time = 0f;
        float speedFactor;
        float maxZoom;

        public float fittingScale;
        float phase;

        public ZoomInOut(float innerWidth, float innerHeight, float outerWidth, float outerHeight, float speedFactor, float phase, float maxZoom) {
            this.innerWidth = innerWidth;
            this.innerHeight = innerHeight;
            this.outerWidth = outerWidth;
            this.outerHeight = outerHeight;
            this.speedFactor = speedFactor;
            this.maxZoom = maxZoom;
            this.phase = phase;

            cx = outerWidth * 0.5f;
            cy = 0.5f * outerHeight;
            // E.g. outer 2000 by 1000 and inner 500 by 500 give min(4, 2) = 2.
            fittingScale = Math.min(outerWidth / innerWidth, outerHeight / innerHeight);
        }

        /**
         * s runs from fittingScale at cosine -1 to fittingScale/(2*maxZoom-1) at cosine 1, a third
         * of it for maxZoom 2; a cycle takes 2π/(0.01*speedFactor) steps, about 628 at speedFactor
         * 1.
         */
        public void iterate() {

            time += 1f;
            float dz = (float) Math.cos(phase + time * speedFactor * 0.01f);
            s = fittingScale * 1f / ((dz + 1f) * (maxZoom - 1f) + 1f);

        }
    }

    public void animateZoomInOut(float innerWidth, float innerHeight, float outerWidth, float outerHeight, float speedFactor, float phase, float zoom, AnimationClient client) {

        try {

            ZoomInOut zoomInOut = new ZoomInOut(innerWidth, innerHeight, outerWidth, outerHeight, speedFactor, phase, zoom);

            while ( ! client.isAnimationStopped()) {

                zoomInOut.iterate();
                client.onNewRectanglePosition(zoomInOut.cx, zoomInOut.cy, zoomInOut.s);

                Thread.sleep(15L);
            }

        }
        catch (Throwable t) {
            client.onError(t);
        }

    }


    public ImageViewAnimation(ImageView imageView) {
        this(imageView, new Parameters(RECTANGLE_BOUNCE));
    }


    public ImageViewAnimation(final ImageView imageView, final Parameters parameters) {

        this.imageView = imageView;

        new Thread() {

            @Override
            public void run() {

                // Polls every 15 ms until the view has a non-zero size; if stop() comes first the
                // code goes on and the animate loop returns at once.
                try {

                    // Wait for intro to be ready
                    while ( ! stopped && (imageView.getWidth() <= 0 || imageView.getHeight() <= 0)) {
                        Log.d(TAG, "################ INtro not ready");
                        Thread.sleep(15L);
                    }
                    Log.d(TAG, "############################ >>>>>>> STARTING ANIMATION");
                    // The view is the inner rectangle and the drawable's intrinsic size the outer
                    // one, so the models move a view-sized window over the image in drawable
                    // pixels.
                    final int w = imageView.getDrawable().getIntrinsicWidth();
                    final int h = imageView.getDrawable().getIntrinsicHeight();
                    final float viewWidth = imageView.getWidth();
                    final float viewHeight = imageView.getHeight();
                    if (RECTANGLE_BOUNCE.equals(parameters.name)) {
                        animateInnerRectangleBounce(
                                viewWidth,
                                viewHeight,
                                w, h,
                                new AnimationClient() {
                                    // Scales the drawable by 1/scale and shifts it so drawable
                                    // point (centerX, centerY) lands at the view center; e.g.
                                    // scale 2, center (400, 300), view 200 by 100: the point maps
                                    // to (200, 150), then moves by (-100, -100) to (100, 50).
                                    public void onNewRectanglePosition(float centerX, float centerY, float scale) {

                                        final Matrix m = new Matrix();
                                        float s1 = 1f / scale;
                                        m.postScale(s1, s1);
                                        m.postTranslate(-(centerX / scale - viewWidth / 2f), -(centerY / scale - viewHeight / 2f));

                                        Context context = imageView.getContext();
                                        // The Activity is the context itself or, for a wrapper
                                        // that is not an Activity, its base context; the matrix is
                                        // set through it on the UI thread since this runs on the
                                        // animation thread.
                                        Activity act = (context instanceof ContextWrapper && ! (context instanceof Activity)) ? (Activity) ((ContextWrapper)context).getBaseContext() : (Activity) context;

                                        act.runOnUiThread(new Runnable() {
                                            public void run() {
                                                imageView.setImageMatrix(m);
                                            }
                                        });

                                    }

                                    public boolean isAnimationStopped() {
                                        return stopped;
                                    }

                                    @Override
                                    public void onError(Throwable t) {

                                    }
                                }
                        );
                    }
                    else if (ZOOM_IN_OUT.equals(parameters.name)) {
                        // Uses speed and phase from Parameters with a fixed maxZoom of 2;
                        // positions become matrices as in the bounce mode.
                        animateZoomInOut(
                                viewWidth,
                                viewHeight,
                                w, h,
                                parameters.speedFactor,
                                parameters.phase,
                                2f,
                                new AnimationClient() {
                                    public void onNewRectanglePosition(float centerX, float centerY, final float scale) {
                                        final Matrix m = new Matrix();
                                        float s1 = 1f / scale;
                                        m.postScale(s1, s1);
                                        m.postTranslate(-(centerX / scale - viewWidth / 2f), -(centerY / scale - viewHeight / 2f));

                                        Context context = imageView.getContext();
                                        Activity act = (context instanceof ContextWrapper && ! (context instanceof Activity)) ? (Activity) ((ContextWrapper)context).getBaseContext() : (Activity) context;

                                        act.runOnUiThread(new Runnable() {
                                            public void run() {
                                                imageView.setImageMatrix(m);
                                            }
                                        });
                                    }

                                    public boolean isAnimationStopped() {
                                        return stopped;
                                    }

                                    @Override
                                    public void onError(Throwable t) {

                                    }
                                }
                        );
                    }
                    Log.d(TAG, "############################ <<<<<<<< STOPPING ANIMATION");
                }
                catch (Exception e) {
                    // Errors outside the animate loops, such as while reading the view or
                    // drawable, are printed and end the thread.
                    e.printStackTrace();
                }

            }
        }.start();

    }

    public void stop() {
        this.stopped = true;
    }



    protected ImageView imageView;

    protected Random rnd = new Random();

    protected boolean stopped = false;


    /**
     * speedFactor and phase are read only by the zoom mode.
     */
    public static class Parameters {

        public Parameters(String name, float speedFactor) {
            this(name);
            this.speedFactor = speedFactor;
        }

        public Parameters(String name) {
            this.name = name;
        }

        public Parameters(String name, float speedFactor, float phase) {
            this(name);
            this.speedFactor = speedFactor;
            this.phase = phase;
        }

        public String name;
        public float speedFactor = 1f;

        public float phase = 0f;
    }

}
