/*
 * Displays seven draggable control points in a unit square and plots interpolated curves through
 * them. The fragment builds a CurvesView only when it is given a container. The view maps the unit
 * square onto a centred square whose side is 90% of the view's smaller side, with y pointing up. A
 * touch-down picks the nearest point through the inverse of that mapping, and each move shifts the
 * chosen point by the drag, scaled back into unit coordinates. Every change redraws the square,
 * the points, their tangents and two curves.
 */
package com.eltavio.mirror.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.util.math.Interpolate;
import com.bravotec.util.math.Tangent;

import java.util.Random;

public class FragmentTestCurves extends Fragment {

    private static final String TAG = FragmentTestCurves.class.toString();

    protected Random rnd = new Random();
    protected PapActivity activity;
    protected CurvesView rootView;

    /**
     * Returns a new instance of this
     */
    public static FragmentTestCurves newInstance() {
        FragmentTestCurves fragment = new FragmentTestCurves();
        return fragment;
    }

    public FragmentTestCurves() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // Without a container there is no view hierarchy to create.
            return null;
        }
        // The cast requires the hosting activity to be a PapActivity; any other activity type
        // throws ClassCastException here.
        activity = (PapActivity) getActivity();
        rootView = new CurvesView(activity);
        return rootView;
    }

    public class CurvesView extends View implements View.OnTouchListener {
        static final int RES = 200;
        /**
         * Previous touch position in view pixels, so each move event applies only the distance
         * travelled since the last event.
         */
        float lastX, lastY;
        /**
         * Control points in unit-square coordinates. Dragging changes them in place, and nothing
         * clamps them to 0..1 or keeps them ordered by x.
         */
        PointF[] points = {
                new PointF(0, 0),
                new PointF(0.2f, 0.5f),
                new PointF(0.4f, 0.4f),
                new PointF(0.5f, 0.5f),
                new PointF(0.6f, 0.6f),
                new PointF(0.8f, 0.8f),
                new PointF(1.0f, 0.0f)
        };
        /**
         * Index into points of the point being dragged, or -1 for none; applyTouch ignores any
         * value outside the array.
         */
        int selectedPoint = -1;

        boolean drawSpeed = false;
        Paint paint = new Paint();

        public CurvesView(Context context) {
            super(context);
            init();
        }

        public CurvesView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        public CurvesView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        /**
         * Rotates the whole canvas by angle degrees about its origin, then draws a horizontal line
         * through y spanning two canvas widths around x. The save and restore keep the rotation
         * from affecting later drawing.
         */
        private void drawLine(Canvas canvas, float x, float y, float angle, Paint paint, int color) {
            paint.setColor(color);
            paint.setStrokeWidth(2.0f);
            canvas.save();
            canvas.rotate(angle);
            canvas.drawLine(x - canvas.getWidth(), y, x + canvas.getWidth(), y, paint);
            canvas.restore();
        }

        private void drawLine(Canvas canvas, float x, float y, float angle, Paint paint, int color, float width) {
            paint.setColor(color);
            paint.setStrokeWidth(width);
            canvas.save();
            canvas.rotate(angle);
            canvas.drawLine(x - canvas.getWidth(), y, x + canvas.getWidth(), y, paint);
            canvas.restore();
        }

        /**
         * Converts radians to degrees for drawLine, for example PI/2 becomes 90.
         */
        private void drawLineRad(Canvas canvas, float x, float y, float angle, Paint paint, int color, float width) {
            drawLine(canvas, x, y, (float) (angle * 180.0f / Math.PI), paint, color, width);
        }

        // Moves the selected point by the drag distance, converted to normalized curve coordinates.
        public void applyTouch(float x1, float y1, float x2, float y2) {
            if (points.length > selectedPoint && selectedPoint >= 0) {
                // Uses the same scale as onDraw, so a drag of 0.9 times the smaller side equals
                // one unit. For a 1000x800 view the side is 720, and a 72-pixel drag right adds
                // 0.1 to x. y is divided by a negative side because screen y grows downward while
                // curve y grows upward.
                float largestSide = Math.min(getWidth(), getHeight()) * 0.9f;
                points[selectedPoint].x += (x2 - x1) / largestSide;
                points[selectedPoint].y += (y2 - y1) / -largestSide;
            }
        }

        public void drawCurve1(Canvas canvas, Paint paint) {
            // Joins each point to the next with a straight segment; fewer than two points draws
            // nothing.
            for (int i = 0; i < points.length - 1; i++) {
                canvas.drawLine(points[i].x, points[i].y, points[i + 1].x, points[i + 1].y, paint);
            }
        }

        public void drawCurve2(Canvas canvas, Paint paint) {
            float delta = 0.002f;
            // Samples the curve in steps of 0.002, about 500 short segments, each joining the
            // interpolated values at z and z + delta.
            for (float z = 0.0f; z <= 1.0f; z += delta) {
                for (int i = 0; i < points.length - 1; i++) {
                    canvas.drawLine(z, Interpolate.quadratic(points, z),
                            z + delta, Interpolate.quadratic(points, z + delta), paint);
                }
            }
        }

        public void drawCurve3(Canvas canvas, Paint paint) {
            float delta = 0.002f;
            for (float z = 0.0f; z <= 1.0f; z += delta) {
                for (int i = 0; i < points.length - 1; i++) {
                    canvas.drawLine(z, Interpolate.cubic(points, z),
                            z + delta, Interpolate.cubic(points, z + delta), paint);
                }
            }
        }

        public void drawCurve4(Canvas canvas, Paint paint) {
            float delta = 0.002f;
            for (float z = 0.0f; z <= 1.0f; z += delta) {
                for (int i = 0; i < points.length - 1; i++) {
                    canvas.drawLine(z, Interpolate.quadric(points, z),
                            z + delta, Interpolate.quadric(points, z + delta), paint);
                }
            }
        }

        public void drawCurve5(Canvas canvas, Paint paint) {
            float delta = 0.002f;
            for (float z = 0.0f; z <= 1.0f; z += delta) {
                for (int i = 0; i < points.length - 1; i++) {
                    canvas.drawLine(z, Interpolate.quadric2(points, z),
                            z + delta, Interpolate.quadric2(points, z + delta), paint);
                }
            }
        }

        public void drawTangents(Canvas canvas, Paint paint) {
            float delta = 0.06f;
            for (int i = 0; i < points.length; i++) {
                // Each point gets the tangent Interpolate computes for its index, drawn from 0.06
                // left to 0.06 right of the point and evaluated with t.get at both ends.
                Tangent t = Interpolate.getTangent(points, i);
                float x1 = points[i].x - delta;
                float x2 = points[i].x + delta;
                canvas.drawLine(x1, t.get(x1), x2, t.get(x2), paint);
            }
        }

        public void init() {
            // Every constructor calls this, so the view receives its own touch events however it
            // is created.
            setOnTouchListener(this);
        }

        @Override
        public void onDraw(Canvas canvas) {

            canvas.save();
            int W = canvas.getWidth();
            int H = canvas.getHeight();
            float largestSide = Math.min(W, H) * 0.9f;
            // preScale is applied to points before preTranslate. For W=1000 and H=800, the side is
            // 720 and the translation is (140, 760), so unit (0,0) lands at (140, 760) and (1,1)
            // at (860, 40).
            Matrix matrix = new Matrix();
            matrix.preTranslate((W / 2) - (largestSide / 2), (H / 2) + (largestSide / 2));
            matrix.preScale(largestSide, -largestSide);
            canvas.concat(matrix);
            // Stroke widths and radii below are in unit coordinates because of the scale; 0.005 is
            // about 3.6 pixels on a 720-pixel square.
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);

            paint.setColor(0xff888888);
            paint.setStrokeWidth(0.005f);
            canvas.drawRect(0, 0, 1, 1, paint);

            paint.setColor(0xff0000ff);
            for (PointF point : points) {
                canvas.drawCircle(point.x, point.y, 0.02f, paint);
            }

            paint.setColor(0xffff0000);
            drawTangents(canvas, paint);

            // The grey quadratic curve is drawn first so the black quadric2 curve sits on top
            // where they overlap.
            paint.setColor(0xffcccccc);
            drawCurve2(canvas, paint);
            paint.setColor(0xff000000);
            drawCurve5(canvas, paint);
            canvas.restore();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking strips the pointer index, so ACTION_POINTER_UP matches whichever finger is
            // lifted.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: // first finger down only
                    select(event.getX(), event.getY());
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                    break;
                // Lifting any finger clears the selection, so later moves do nothing until a new
                // first-finger touch-down.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: // first finger lifted
                    selectedPoint = -1;
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only the first pointer's coordinates are read, so extra fingers do not steer
                    // the drag.
                    applyTouch(lastX, lastY, event.getX(), event.getY());
                    lastX = event.getX();
                    lastY = event.getY();
                    invalidate();
                    break;
            }
            // Returning true consumes the touch-down, which keeps move and up events coming to
            // this listener.
            return true;
        }

        public void select(float x, float y) {
            int W = getWidth();
            int H = getHeight();
            float largestSide = Math.min(W, H) * 0.9f;

            // here we reverse engineer the canvas adjustments to get local points
            Matrix canvasMatrix = new Matrix();
            // This must match the matrix built in onDraw, or touches would select points offset
            // from where they appear.
            canvasMatrix.preTranslate((W / 2) - (largestSide / 2), (H / 2) + (largestSide / 2));
            canvasMatrix.preScale(largestSide, -largestSide);
            Matrix inverse = new Matrix();
            canvasMatrix.invert(inverse);
            float[] pts = new float[] {x, y};
            inverse.mapPoints(pts);

            // delta starts as a 0.2-unit search radius and shrinks to the best distance so far, so
            // the nearest point within 0.2 wins. The strict comparison keeps the lower index on
            // ties. A touch mapping to (0.45, 0.48) is 0.094 from (0.4, 0.4) and 0.054 from (0.5,
            // 0.5), so index 3 is chosen. If no point is in range, selectedPoint keeps its value,
            // which is -1 after a lift.
            float delta = 0.2f;
            for (int i = 0; i < points.length; i++) {
                float x2 = pts[0] - points[i].x;
                float y2 = pts[1] - points[i].y;
                float test = (float) Math.sqrt(x2 * x2 + y2 * y2);
                if (test < delta) {
                    delta = test;
                    selectedPoint = i;
                }
            }
        }
    }


    /**
     * Dragged positions do not survive view recreation, since onCreateView builds a new CurvesView
     * with the initial points each time.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
