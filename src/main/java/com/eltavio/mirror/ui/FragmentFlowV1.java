/*
 * Lets the user smear an image with finger drags: touches write a velocity field over a coarse
 * grid, and a background thread keeps spreading that field and warping the image along it.
 * FlowView, created in onCreateView, scales the activity model's result bitmap down to a grid RES
 * rows tall and allocates the velocity and pixel buffers on the first draw that has both a sized
 * canvas and a result bitmap. Drags call applyTouch to set dx and dy near the finger. The thread
 * started in onResume and stopped by onPause runs increment over every cell, then does a backward
 * pixel lookup, swapping front and back buffers each pass and asking the view to redraw.
 */
package com.eltavio.mirror.ui;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bravotec.paplib.ui.PapActivity;

import java.util.Random;

public class FragmentFlowV1 extends Fragment
{
    private static final String TAG = FragmentFlowV1.class.toString();

    public static FragmentFlowV1 newInstance()
    {
        final FragmentFlowV1 fragment = new FragmentFlowV1();
        return fragment;
    }

    protected FlowView rootView;
    protected PapActivity activity;
    protected volatile Thread thread;
    protected Random rnd = new Random();


    float copyK = 0.11f;
    float dirK = 0.0f;

    /**
     * Double buffers indexed x + y*width: increment reads dx and dy and writes newDx and newDy,
     * and the worker then swaps each pair; pixels and newPixels are swapped the same way after the
     * warp.
     */
    float dx[], dy[], newDx[], newDy[];
    int height, width;
    Bitmap bitmap;
    int pixels[], newPixels[];


    /**
     * Scratch accumulator shared by increment and contrib; within this class only the worker
     * thread calls them, one cell at a time.
     */
    float vec[] = new float[2];
    float sqrt2 = (float) Math.sqrt(2);
    /**
     * Adds to vec the push that the neighbour at offset (deltaX, deltaY) gives cell (x, y),
     * returning unchanged for off-grid or motionless neighbours. The final cosAngle is the cosine
     * between the neighbour's flow and the direction back to (x, y), clamped at zero, so only
     * neighbours flowing toward the cell count: a neighbour at (+1, 0) flowing (-3, 0) gets 1, one
     * flowing (+3, 0) gets 0. The pushed vector keeps the neighbour's speed len, scaled by weight.
     */
    public final void contrib(int x, int y, int deltaX, int deltaY, float weight, float vec[])
    {
        x += deltaX;
        y += deltaY;
        if (x < 0 || x >= width || y < 0 || y >= height) return;
        int i = x + y*width;
        float len = (float) Math.sqrt(dx[i]*dx[i] + dy[i]*dy[i]);
        if (len == 0)
            return;

        float orthX = -dy[i]/len;
        float orthY = dx[i]/len;

        float c = (float) Math.sqrt(deltaX*deltaX + deltaY*deltaY);
        float cosAngle = (deltaX * orthX + deltaY * orthY) / c;

        // This is the unit offset's component perpendicular to the neighbour's flow; adding it
        // tilts the flow's direction, and dividing by len2 below keeps only that direction.
        float orthVecMinusFlowX = cosAngle * orthX;
        float orthVecMinusFlowY = cosAngle * orthY;
        float dx2 = dx[i] + orthVecMinusFlowX * 1.0f;
        float dy2 = dy[i] + orthVecMinusFlowY * 1.0f;
        float len2 = (float) Math.sqrt(dx2*dx2 + dy2*dy2);
        if (len2 == 0)
            return;

        cosAngle = Math.max(0,-(deltaX * dx[i]/len + deltaY * dy[i]/len) / c);

        vec[0] += len*weight*cosAngle * (dx2/len2);
        vec[1] += len*weight*cosAngle * (dy2/len2);
    }

    /**
     * Computes the next flow of cell (x, y) into newDx and newDy: its own flow scaled by k, plus
     * the weighted push from each of its eight neighbours via contrib. contrib's bounds check
     * makes this valid on border cells too.
     */
    public void increment(int x, int y)
    {
        float k = 0.31246874f;
        int i = x + y*width;
        vec[0] = dx[i] * k;
        vec[1] = dy[i] * k;
        contrib(x, y, -1, -1, k, vec);
        contrib(x, y, -1, 0, k, vec);
        contrib(x, y, -1, 1, k, vec);
        contrib(x, y, 0, -1, k, vec);
        contrib(x, y, 0, 1, k, vec);
        contrib(x, y, 1, -1, k, vec);
        contrib(x, y, 1, 0, k, vec);
        contrib(x, y, 1, 1, k, vec);

        newDx[i] = vec[0];
        newDy[i] = vec[1];
    }
    /**
     * Same result as increment; the worker uses this name for interior cells, whose neighbours are
     * all on the grid.
     */
    public void incrementNoBorderTest(int x, int y)
    {
        increment(x, y);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Without a container no view is made and rootView is not assigned.
        if (container == null)
        {
            return null;
        }
        // The activity must be a PapActivity; initBitmap later reads its model's resultBitmap.
        activity = (PapActivity)getActivity();
        final FlowView flowView = new FlowView(activity);
        rootView = flowView;
        return flowView;
    }


    public class FlowView extends View implements View.OnTouchListener
    {
        /**
         * Grid height in cells; initBitmap derives the width from the view's aspect ratio.
         */
        static final int RES = 200;

        Paint paint = new Paint();
        boolean drawSpeed = false;

        public FlowView(Context context)
        {
            super(context);
            init();
        }

        public FlowView(Context context, AttributeSet attrs)
        {
            super(context, attrs);
            init();
        }

        public FlowView(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
            init();
        }

        /**
         * Writes the drag segment from (x1, y1) to (x2, y2), in view pixels, into each grid cell
         * within 5 cells of the start point, falling linearly to zero at the rim and replacing the
         * old flow. Example: a 1080x1920 view gives a 113x200 grid, so cells are about 9.56 by 9.6
         * pixels; x1 = 480 maps to round(50.22 - 0.5) = 50, and a 20-pixel rightward drag sets dx
         * = 20 * (1 - 3/5) = 8 in a cell 3 cells away.
         */
        public void applyTouch(float x1, float y1, float x2, float y2)
        {
            // In real coordinates, convert to pixels.
            float h = (float) getHeight() / height;
            float w = (float) getWidth() / width;
            int sx = Math.round(x1/w - 0.5f);
            int sy = Math.round(y1/h - 0.5f);

            for (int y = sy-5; y <= sy+5; y++)
            {
                for (int x = sx-5; x <= sx+5; x++)
                {
                    float rSquared = (x-sx)*(x-sx) + (y-sy)*(y-sy);
                    if (x < 0 || x >= width || y < 0 || y >= height) continue;
                    // The square loop only bounds the search; cells outside the radius-5 disk are
                    // skipped.
                    if (rSquared > 5*5) continue;
                    rSquared = (float) Math.sqrt(rSquared);
                    float factor = 1 - rSquared / 5;
                    dx[x + y*width] = (x2-x1)*factor;
                    dy[x + y*width] = (y2-y1)*factor;
                }
            }
        }

        public void init()
        {
            setOnTouchListener(this);
        }

        /**
         * Does nothing while the model has no result bitmap, so onDraw retries on later frames.
         * Example: a 1080x1920 view gives width round(1080*200/1920) = round(112.5) = 113.
         */
        public void initBitmap()
        {
            Bitmap bitmap_ = activity.getModel().resultBitmap;
            if (bitmap_ == null)
                return;
            height = RES;
            width = Math.round(((float)getWidth() * RES) / getHeight());

            // Scale the result bitmap down to the flow grid.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Rect src = new Rect(0, 0, bitmap_.getWidth(), bitmap_.getHeight());
            Rect dest = new Rect(0, 0, width, height);
            canvas.drawBitmap(bitmap_, src, dest, null);

            newDx = new float[width*height];
            newDy = new float[width*height];

            pixels = new int[width*height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            newPixels = new int[width*height];
            // dx and dy are created after every other buffer; the worker starts stepping, and
            // onDraw draws speed lines, only once both are non-null.
            dx = new float[width*height];
            dy = new float[width*height];
        }

        @Override
        public void onDraw(final Canvas canvas)
        {
            // Initialisation waits until the canvas has a size, since initBitmap takes the grid
            // width from the view size.
            if (bitmap == null & canvas.getWidth() > 0 & canvas.getHeight() > 0)
                initBitmap();
            if (bitmap != null)
            {
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dest = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(bitmap, src, dest, paint);
            }
            // Debug overlay: a line from each cell's centre with the cell's flow added in view
            // pixels; cells where either component is exactly zero are skipped.
            if (drawSpeed && dx != null && dy != null)
            {
                paint.setColor(0xffffffff);
                paint.setStyle(Paint.Style.STROKE);
                paint.setAntiAlias(true);
                paint.setStrokeWidth(1);
                float w = (float) canvas.getWidth() / width;
                float h = (float) canvas.getHeight() / height;
                for (int y = 0, i = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++, i++)
                    {
                        if (dx[i] == 0 || dy[i] == 0) continue;
                        float startX = w*(x+0.5f);
                        float startY = h*(y+0.5f);
                        float endX = startX + dx[i];
                        float endY = startY + dy[i];
                        canvas.drawLine(startX, startY, endX, endY, paint);
                    }
                }
            }
        }

        float lastX, lastY;
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // ACTION_MASK strips the pointer index bits from the action code. Only down and move
            // are handled; other actions leave lastX and lastY as they are.
            int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
            switch (action)
            {
            case MotionEvent.ACTION_DOWN:
                lastX = motionEvent.getX();
                lastY = motionEvent.getY();
                break;
            // Each move applies the segment since the previous event, so a drag is stored as a
            // chain of short segments.
            case MotionEvent.ACTION_MOVE:
                applyTouch(lastX, lastY, motionEvent.getX(), motionEvent.getY());
                lastX = motionEvent.getX();
                lastY = motionEvent.getY();
                break;
            }
            // Returning true consumes the gesture so later move events keep arriving.
            return true;
        }
    }


    @Override
    public void onPause()
    {
        this.thread = null;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Captured so the anonymous Thread can compare fragment.thread with itself; inside run,
        // this means the thread.
        final FragmentFlowV1 fragment = this;

        (thread = new Thread()
        {
            @Override
            public void run()
            {
                // The loop ends once onPause clears the field. A thread replaced by a later
                // onResume also stops, because it checks that the field still refers to itself.
                while (fragment.thread == this)
                {
                    if (dx != null && dy != null)
                    {
                        // Every cell gets exactly one increment per pass: the interior here, then
                        // both full side columns, then the top and bottom rows without their
                        // corners.
                        for (int y = 1; y < height-1; y++)
                        {
                            for (int x = 1; x < width-1; x++)
                            {
                                incrementNoBorderTest(x, y);
                            }
                        }
                        for (int y = 0; y < height; y++)
                        {
                            increment(0, y);
                            increment(width-1, y);
                        }
                        for (int x = 1; x < width-1; x++)
                        {
                            increment(x, 0);
                            increment(x, height-1);
                        }
                        // Swapping leaves the new flow in dx and dy for the warp below, and the
                        // old arrays become the next pass's output.
                        float[] t1 = newDx; newDx = dx; dx = t1;
                        float[] t2 = newDy; newDy = dy; dy = t2;

                        int i = 0;
                        for (int y = 0; y < height; y++)
                        {
                            for (int x = 0; x < width; x++)
                            {
                                // Each output pixel is copied from where it came from, looking
                                // back along the flow and clamping to the grid edge. Example: at
                                // (50, 10) with flow (2.4, -1) it reads pixels at (round(47.6),
                                // round(11)) = (48, 11). Because pixels and newPixels swap
                                // afterward, the warps accumulate across passes.
                                int nx = Math.round(x - dx[i]);
                                int ny = Math.round(y - dy[i]);
                                nx = Math.max(0, Math.min(width-1, nx));
                                ny = Math.max(0, Math.min(height-1, ny));
                                newPixels[i] = pixels[nx + ny*width];
                                i++;
                            }
                        }
                        bitmap.setPixels(newPixels, 0, width, 0, 0, width, height);
                        final int tmp[] = newPixels;
                        newPixels = pixels;
                        pixels = tmp;
                        // The redraw is requested from the worker thread, hence postInvalidate
                        // rather than invalidate.
                        rootView.postInvalidate();
                    }
                    else
                    {
                        try
                        {
                            // Polls every 15 ms until initBitmap has created the flow buffers.
                            Thread.sleep(15);
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                }
            }
        }).setPriority(Thread.MIN_PRIORITY);

        // The worker was given minimum thread priority in the expression above and starts only
        // after that.
        thread.start();
    }
}
