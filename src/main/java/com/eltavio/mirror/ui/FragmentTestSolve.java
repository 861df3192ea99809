/*
 * Hosts a full-screen view for working out a geometry problem by touch: the user drags a point,
 * and each redraw solves for a circle tied to two fixed lines through the view centre. onTouch
 * stores the latest touch position in lastX and lastY and invalidates, and onDraw reads that
 * position, draws the axes and lines, solves a quadratic for the distance l along the 60-degree
 * line, and draws the result with the raw root values. The fragment only creates the view; its
 * lifecycle methods add nothing.
 */
package com.eltavio.mirror.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravotec.paplib.ui.PapActivity;

import java.util.Random;

public class FragmentTestSolve extends Fragment {

    private static final String TAG = FragmentTestSolve.class.toString();

    int H;
    int W;

    protected PapActivity activity;

    protected SolveView rootView;

    protected Random rnd = new Random();

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FragmentTestSolve() {
        // empty
    }

    /**
     * Creates a new instance of this fragment.
     */
    public static FragmentTestSolve newInstance() {
        // No argument bundle is attached, so the fragment carries no configuration.
        FragmentTestSolve fragment = new FragmentTestSolve();
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (container == null) {
            // We are not inside the layout, no need to inflate anything anyway
            return null;
        }
        // The cast throws ClassCastException if the hosting activity is not a PapActivity.
        activity = (PapActivity) getActivity();
        rootView = new SolveView(activity);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A non-static inner view that registers itself as its own touch listener.
     */
    public class SolveView extends View implements View.OnTouchListener {

        static final int RES = 200;

        Paint paint = new Paint();
        boolean drawSpeed=false;
        /**
         * Raw view coordinates of the last down or move event; both are 0 before any touch, which
         * puts the spot at the top-left corner.
         */
        float lastX,lastY;

        /**
         * Called on every move with the previous and the new touch position, before they are
         * stored; the body is empty.
         */
        public void applyTouch(float fx, float fy, float tx, float ty) {
        }

        public SolveView(Context context) {
            super(context);
            init();
        }

        public SolveView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public SolveView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            init();
        }

        /**
         * Each of the three constructors calls this.
         */
        public void init() {
            setOnTouchListener(this);
        }

        /**
         * Rotates the canvas about the current origin and draws a horizontal line at height _y1
         * spanning twice the canvas width, so it crosses the whole view at _angleDeg; save and
         * restore keep the rotation out of later drawing, but the colour and stroke width stay set
         * on _p.
         */
        private void drawLine(Canvas _c, float _x1, float _y1, float _angleDeg, Paint _p, int _color) {
            _p.setColor(_color);
            _p.setStrokeWidth(2);
            _c.save();

            _c.rotate(_angleDeg);
            _c.drawLine(_x1 - _c.getWidth(), _y1, _x1 + _c.getWidth(), _y1, _p);

            _c.restore();
        }
        private void drawLine(Canvas _c,float _x1,float _y1,float _angleDeg,Paint _p,int _color,float _strSize) {
            _p.setColor(_color);
            _p.setStrokeWidth(_strSize);
            _c.save();

            _c.rotate(_angleDeg);
            _c.drawLine(_x1-_c.getWidth(),_y1,_x1+_c.getWidth(),_y1,_p);

            _c.restore();
        }
        /**
         * Converts radians to degrees, so PI / 3 becomes 60.
         */
        private void drawLineRad(Canvas _c,float _x1,float _y1,float _angleRad,Paint _p,int _color )
        {
            drawLine(_c,_x1,_y1,(float)(_angleRad*180 / Math.PI),_p,_color);
        }
        private void drawLineRad(Canvas _c,float _x1,float _y1,float _angleRad,Paint _p,int _color ,float _strSize)
        {
            drawLine(_c,_x1,_y1,(float)(_angleRad*180 / Math.PI),_p,_color,_strSize);
        }
        @Override
        public void onDraw(Canvas _c) {
            // Moves the origin to the view centre and flips y so that up is positive; in this
            // frame positive rotations appear counter-clockwise on screen.
            _c.save();
            _c.translate(_c.getWidth() / 2, _c.getHeight() / 2);
            _c.scale(1,-1);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.LTGRAY);

                drawLine(_c, 0, 0, 0, paint, Color.LTGRAY);
                drawLine(_c, 0, 0, 90, paint, Color.LTGRAY);

            float FOV = (float) (Math.PI / 3); // 60
            // Converts the touch into the centred, y-up frame. Example: on a 1080 x 1920 canvas, a
            // touch at (740, 660) becomes (200, 300).
            float spotX = lastX - _c.getWidth()/2;
            float spotY = -(lastY - _c.getHeight()/2);
                drawLineRad(_c, 0, 0, FOV, paint, Color.RED, 4);

            FOV = (float) (Math.PI / 8); // 22.5
                drawLineRad(_c, 0, 0, FOV, paint, Color.BLUE, 4);

            FOV = 1.701696f; // 97.5
                drawLineRad(_c, 0, 0, FOV, paint, Color.BLUE, 4);

                paint.setColor(Color.BLACK);
                _c.drawCircle(spotX, spotY, 10, paint);

            // angles of the two lines, at float precision
            double angleA = (float) (Math.PI / 3);
            double angleB = (float) (Math.PI / 8);
            // With point one at l(cos A, sin A) on the 60-degree line and point two at the same
            // height on the 22.5-degree line, beta * l is their horizontal gap.
            double beta = (Math.sin(angleA)/Math.sin(angleB))*Math.cos(angleB);
            beta = beta - Math.cos(angleA);
            // Requiring that the circle around point one with radius beta * l passes through the
            // spot gives a*l^2 + b*l - |spot|^2 = 0; with these angles beta is about 1.59 and a
            // about 1.53.
            double a = beta*beta-1;
            double b = 2*(spotX*Math.cos(angleA)+spotY*Math.sin(angleA));
            double delta = b*b+4*a*(spotX*spotX+spotY*spotY);
            if(delta<0) {
                paint.setColor(Color.RED);
                paint.setTextSize(40);
                // The canvas is restored before the text is drawn, so it is not mirrored and save
                // and restore stay balanced on this early return.
                _c.restore();
                _c.drawText("Error delta2="+delta, 10,100, paint);
                return;
            } else {
                // Negating b makes l and l2 below the two roots (-b plus or minus sqrt(delta)) /
                // (2a).
                b = -b;
            }
            double l = (b + Math.sqrt(delta))/(2*a);
            double l2 = (b-Math.sqrt(delta))/(2*a);
            float x1 = (float)(l*Math.cos(angleA));
            float y1 = (float)(l*Math.sin(angleA));
            // Point two lies on the 22.5-degree line at distance l * sin A / sin B, so its y
            // equals y1.
            float x2 = (float)((l*Math.sin(angleA)/Math.sin(angleB))*Math.cos(angleB));
            float y2 = (float)((l*Math.sin(angleA)/Math.sin(angleB))*Math.sin(angleB));
            paint.setAlpha(255);
            paint.setColor(Color.BLUE);
            _c.drawCircle(x2,y2,10,paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLUE);
            paint.setStrokeWidth(2);
            // The radius x2 - x1 equals beta * l, so this circle, centred on point one, passes
            // through the touched spot.
            _c.drawCircle(x1,y1,x2-x1,paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.GREEN);

                // Text goes back to unflipped screen coordinates so it reads upright.
                _c.restore();
                paint.setTextSize(40);
                paint.setColor(Color.BLUE);
                _c.drawText("l="+l+" l2= "+l2, 10, 100, paint);
        }


        @Override
        public boolean onTouch(View _v, MotionEvent _e) {
            // ACTION_MASK strips the pointer index bits; actions other than down and move are
            // ignored.
            switch (_e.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_MOVE:
                    applyTouch(lastX, lastY, _e.getX(), _e.getY());
                    lastX = _e.getX();
                    lastY = _e.getY();
                    invalidate();
                    break;
                case MotionEvent.ACTION_DOWN:
                    lastX = _e.getX();
                    lastY = _e.getY();
                    invalidate();
                    break;
            }

            // Returning true for every event keeps the rest of the gesture coming to this view.
            return true;
        }
    }
}
