/*
 * Turns the bitmap from the hosting activity's model into an image you can smear by touch. Finger
 * drags write a velocity field onto a grid smaller than the screen. A background thread spreads
 * and damps that field and moves pixels along it, and a custom view draws the result. FlowView's
 * onDraw builds the grid through initBitmap once the view has a size. The worker started in
 * onResume waits until the arrays exist, then each pass decays velocities into newDx/newDy,
 * spreads them with propagate and addPropagation, swaps buffers, moves pixels and asks the view to
 * redraw. onPause clears the thread field and joins the worker.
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

public class FragmentFlow extends Fragment {

	public static FragmentFlow newInstance() {
		return new FragmentFlow();
	}

	private static final String TAG = FragmentFlow.class.toString();
	/**
	 * The worker loop runs only while this field still refers to it, so writing null here in
	 * onPause ends it; volatile makes that write visible to the worker.
	 */
	protected volatile Thread thread;
	protected PapActivity activity;
	protected FlowView rootView;
	protected Random rnd = new Random();

	// model
	Bitmap bitmap;
	/**
	 * Grid size in cells; every array below is indexed row-major as x + y * W.
	 */
	int W, H;
	/**
	 * Per-cell velocity, set by applyTouch and read by the worker as an offset in cells when
	 * moving pixels.
	 */
	float dx[];
	float dy[];
	float newDx[];
	float newDy[];
	int pixels[];
	int newPixels[];

	float copyK = 0.11f;
	float dirK = 0.f;
	/**
	 * addPropagation adds this along the neighbour's direction before normalizing, which pulls the
	 * pushed vector toward the neighbour it lands in.
	 */
	float friction = 50.f;
	/**
	 * Share of a cell's velocity it keeps each pass before propagation adds to it, e.g. 10 becomes
	 * 5.
	 */
	float keepK = .5f;
	
	float transferK = .53f;
	float sqrt2 = (float)Math.sqrt(2);
	
	public class FlowView extends View implements View.OnTouchListener {
		final FragmentFlow owner = FragmentFlow.this;
		public FlowView(Context context) {
			super(context);
			init();
		}

		public FlowView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}

		public FlowView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			init();
		}

		float lastX, lastY;
		public void init() {
			setOnTouchListener(this);
		}
		boolean drawSpeed = false;
		Paint paint = new Paint();

		/**
		 * Overwrites, rather than adds to, the velocity in a disc of radius 10 cells around the
		 * stroke start, using the drag delta scaled by k. k falls linearly from 1 at the centre to
		 * 0 at the rim: a cell 5 cells away gets k = 0.5. Cells outside the grid are skipped.
		 */
		public void applyTouch(float x1,float y1, float x2, float y2) {
			float dx = (float)getWidth() / owner.W;
			float dy = (float)getHeight() / owner.H;
			int r = 10;
			int r2 = r * r;
			// Cell j is centred at (j + .5) * dx on screen, so this inverts that: with dx = 2.7
			// and x1 = 27, 10 - .5 = 9.5 rounds to cell 10.
			int px = Math.round(x1 / dx - .5f);
			int py = Math.round(y1 / dy - .5f);
			
			for (int Y=py-r; Y <= py + r; ++Y)
				for (int X=px-r; X <= px + r; ++X) {
					int distance = (X - px) * (X - px) + (Y - py) * (Y - py);
					if ((X >= 0) && (X < owner.W) && (Y >= 0) && ((Y < owner.H) && (distance <= r2))) {
						float k = 1 - (float)Math.sqrt(distance) / r;
						owner.dx[X + Y * owner.W] = k * (x2 - x1);
						owner.dy[X + Y * owner.W] = k * (y2 - y1);
					}
				}
		}
		/**
		 * The grid always has 400 rows, and its width follows the view's aspect ratio: a 1080x1920
		 * view gives W = round(400 * 1080 / 1920) = 225.
		 */
		static final int RES = 400;
		/**
		 * Does nothing while the model has no result bitmap, so onDraw simply retries on the next
		 * draw.
		 */
		public void initBitmap() {
			Bitmap bmp = owner.activity.getModel().resultBitmap;
			if (bmp != null) {
				owner.H = RES;
				owner.W = Math.round((float)RES * getWidth() / getHeight());

				owner.bitmap = Bitmap.createBitmap(owner.W, owner.H, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(owner.bitmap);
				c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, owner.W, owner.H), null);

				owner.dx = new float[owner.W * owner.H];
				owner.dy = new float[owner.W * owner.H];
				owner.newDx = new float[owner.W * owner.H];
				owner.newDy = new float[owner.W * owner.H];
				owner.pixels = new int[owner.W * owner.H];
				owner.bitmap.getPixels(owner.pixels, 0, owner.W, 0, 0, owner.W, owner.H);
				owner.newPixels = new int[owner.W * owner.H];
			}
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			// Builds the grid only once the canvas has a size, because W comes from the
			// width/height ratio.
			if ((null == owner.bitmap) & (canvas.getWidth() > 0) & (canvas.getHeight() > 0))
				initBitmap();
			
			if (owner.bitmap != null) {
				canvas.drawBitmap(owner.bitmap, new Rect(0,0,owner.bitmap.getWidth(), owner.bitmap.getHeight()), new Rect(0,0,canvas.getWidth(), canvas.getHeight()), paint);
			}
			
			// Debug overlay, off by default: draws each cell's velocity from its centre, only
			// where both components are nonzero.
			if (drawSpeed && (owner.dx != null) && (owner.dy != null)) {
				paint.setColor(0xFFFFFFFF);
				paint.setStyle(Paint.Style.STROKE);
				paint.setAntiAlias(true);
				paint.setStrokeWidth(1);
				float dxx = (float)canvas.getWidth() / owner.W;
				float dyy = (float)canvas.getHeight() / owner.H;
				int ii=0;
				for (int i=0; i<owner.H; ++i) {
					float y = (i + 0.5f) * dyy;
					for (int j=0; j<owner.W; ++j, ++ii) {
						if ((owner.dx[ii] != 0) && (owner.dy[ii] != 0)) {
							float x = (j + .5f) * dxx;
							canvas.drawLine(x, y, x + owner.dx[ii], y + owner.dy[ii], paint);
						}
					}
				}
			}

		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// ACTION_MASK strips the pointer index. Each MOVE applies the segment since the
			// previous event, so a drag becomes a chain of short strokes. Returning true keeps
			// MOVE events coming.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastX = event.getX();
					lastY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					applyTouch(lastX, lastY, event.getX(), event.getY());
					lastX = event.getX();
					lastY = event.getY();
					break;

			}
			return true;
		}
		
	}


	
	/**
	 * Caller must check that the neighbour is inside the grid. Example: unit v = (1, 0), speed 2,
	 * direction (1, 0), prop 1 gives vX = 2 + 50 = 52 and len 52, so newDx gains 0.53 * 2 = 1.06.
	 */
	public void addPropagation(int x ,int y, int dirX, int dirY, float prop, float vX, float vY, float speed) {
		int pos = (x + dirX) + (y + dirY) * W;
		float k = (Math.abs(dirX) + Math.abs(dirY) == 2) ? sqrt2 / 2 : 1; 
		vX = vX * speed + k * friction * dirX;
		vY = vY * speed + k * friction * dirY;
		float len = (float)Math.sqrt(vX * vX + vY * vY);
		if (len == 0)
			return;
		// This local shadows the copyK field.
		float copyK = transferK * speed * prop;
		newDx[pos] += vX * copyK / len;
		newDy[pos] += vY * copyK / len;		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		activity = (PapActivity)getActivity();
		FlowView flow = new FlowView(activity);
		rootView = flow;
		return flow;
	}
	
	@Override
	public void onPause() {
		// Copying first lets the loop see null and exit; join then waits for the current pass to
		// finish before the fragment pauses.
		Thread t = thread;
		thread = null;
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final FragmentFlow owner = this;
		thread = new Thread() {
			@Override
			public void run() {
				// The loop ends once owner.thread no longer refers to this thread. It only waits until
				// initBitmap has set up the arrays before simulating; newPixels is the last one.
				while (owner.thread == this) {
					// Sleeps 15 ms between checks until initBitmap has run.
					if ((dx == null) || (dy == null) || (newPixels == null)) {
						try {
							sleep(15);
						} catch (Throwable t) {
							
						}
						continue;
					}
					
					// friction force
					int ii = 0;
					for (int i = 0; i < H; ++i)
						for (int j = 0; j < W; ++j, ++ii) {
							// Seeds the next field with the decayed current one; propagation then
							// adds to it.
							newDx[ii] = (dx[ii] != 0) ? dx[ii] * keepK : 0;
							newDy[ii] = (dy[ii] != 0) ? dy[ii] * keepK : 0;
						}
					
					// speed force
					ii = 0;
					for (int i = 0; i < H; ++i)
						for (int j = 0; j < W; ++j, ++ii) {
							// Only cells with squared speed above 0.01 (speed above 0.1) spread.
							// The squared length is passed as speed, and propagate takes its
							// square root.
							if (dx[ii] * dx[ii] + dy[ii] * dy[ii] > 0.01f) {
								propagate(j, i, dx[ii], dy[ii], dx[ii] * dx[ii] + dy[ii] * dy[ii]);
							}
						}
					
					// SWAP
					float tDx[] = newDx;
					float tDy[] = newDy;
					newDx = dx;
					newDy = dy;
					dx = tDx;
					dy = tDy;
					
					// copy colors: no diffusion
					ii = 0;
					// Starts from the current image, so cells no pixel moves into keep their
					// colour.
					for (int i = 0; i < H; ++i)
						for (int j = 0; j < W; ++j, ++ii) {
							newPixels[ii] = pixels[ii];
						}
					// move colors
					ii = 0;
					for (int i = 0; i < H; ++i)
						for (int j = 0; j < W; ++j, ++ii) {
							// Each pixel goes to its cell plus the rounded velocity, clamped to
							// the edges. When two land on one cell, the later one in row order
							// wins.
							int x = Math.max(0, Math.min(W - 1, Math.round(j + dx[ii])));
							int y = Math.max(0, Math.min(H - 1, Math.round(i + dy[ii])));
							newPixels[x + y * W] = pixels[ii];
						}
					
					// The bitmap is written from the worker thread, then the pixel buffers swap.
					// postInvalidate is used because this is not the UI thread.
					bitmap.setPixels(newPixels, 0, W, 0, 0, W, H);
					int tPixels[] = newPixels;
					newPixels = pixels;
					pixels = tPixels;
					rootView.postInvalidate();
				}	
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	
	/**
	 * Adds the full velocity to one neighbour along the rounded direction, and skips border cells
	 * so that neighbour stays in the grid.
	 */
	public void propagate3(int x, int y, float vX, float vY, float speed) {
		float len = (float)Math.sqrt(speed);
		float nX = vX / len;
		float nY = vY / len;
		if ((x == 0) || (y == 0) || (x == W - 1) || (y == H - 1))
			return;
		
		x += Math.round(nX);
		y += Math.round(nY);
		
		int ii = x + y * W;
		newDx[ii] += vX * 1;
		newDy[ii] += vY * 1;
	}
	
	/**
	 * Damps the vector by 0.995 and adds it to two randomly chosen neighbours out of eight,
	 * possibly the same one twice. Border cells are skipped.
	 */
	public void propagate2(int x, int y, float vX, float vY, float speed) {
		float len = (float)Math.sqrt(speed);
		vX *= 0.995f;
		vY *= 0.995f;
		
		if ((x == 0) || (y == 0) || (x == W - 1) || (y == H - 1))
			return;

		int ii;
		switch (rnd.nextInt(8)) {
		case 0: ii = x + W * (y - 1); break;
		case 1: ii = x + 1 + W * (y - 1); break;
		case 2: ii = x + 1 + W * (y); break;
		case 3: ii = x + 1 + W * (y + 1); break;
		case 4: ii = x + W * (y + 1); break;
		case 5: ii = x - 1 + W * (y + 1); break;
		case 6: ii = x - 1 + W * (y); break;
		default: ii = x - 1 + W * (y - 1); break;
		}

		newDx[ii] += vX;
		newDy[ii] += vY;
		
		switch (rnd.nextInt(8)) {
		case 0: ii = x + W * (y - 1); break;
		case 1: ii = x + 1 + W * (y - 1); break;
		case 2: ii = x + 1 + W * (y); break;
		case 3: ii = x + 1 + W * (y + 1); break;
		case 4: ii = x + W * (y + 1); break;
		case 5: ii = x - 1 + W * (y + 1); break;
		case 6: ii = x - 1 + W * (y); break;
		default: ii = x - 1 + W * (y - 1); break;
		}

		newDx[ii] += vX;
		newDy[ii] += vY;
	}

	
	/**
	 * Normalizes the direction, then weights each of the eight neighbours by the positive part of
	 * the direction's projection onto it. For v = (1, 0): w3 = 1, w2 = w4 ≈ 0.707, so wSum ≈ 2.414
	 * and shares are 0.414 straight and 0.293 per diagonal. Neighbours off the grid are skipped
	 * and their share is lost.
	 */
	public void propagate(int x, int y, float vX, float vY, float speed) {
	
		float len = (float)Math.sqrt(speed);
		vX /= len;
		vY /= len;
		
		float r = sqrt2 / 2;
		
		float a = r * vX;
		float b = r * vY;
		
		float w1 = Math.max(0, -vY); // (0,-1)
		float w2 = Math.max(0, a - b); // (1,-1)
		
		float w3 = Math.max(0, vX); // (1, 0);
		float w4 = Math.max(0, a + b); // (1, +1)
		
		float w5 = Math.max(0, vY); // (0, 1);
		float w6 = Math.max(0, -a + b); // (-1, 1)
		
		float w7 = Math.max(0, -vX); // (-1, 0);
		float w8 = Math.max(0, -a - b); // (-1, -1)
	
		float wSum = w1 + w2 + w3 + w4 + w5 + w6 + w7 + w8;
		
		if ((w1 > 0) && (y > 0))
			addPropagation(x, y, 0, -1, w1 / wSum, vX, vY, len);
		if ((w2 > 0) && (y > 0) && (x < W - 1))
			addPropagation(x, y, 1, -1, w2 / wSum, vX, vY, len);
		if ((w3 > 0) && (x < W - 1))
			addPropagation(x, y, 1, 0, w3 / wSum, vX, vY, len);
		if ((w4 > 0) && (y < H - 1) && (x < W - 1))
			addPropagation(x, y, 1, 1, w4 / wSum, vX, vY, len);
		if ((w5 > 0) && (y < H - 1))
			addPropagation(x, y, 0, 1, w5 / wSum, vX, vY, len);
		if ((w6 > 0) && (y < H - 1) && (x > 0))
			addPropagation(x, y, -1, 1, w6 / wSum, vX, vY, len);
		if ((w7 > 0) && (x > 0))
			addPropagation(x, y, -1, 0, w7 / wSum, vX, vY, len);
		if ((w8 > 0)  && (y > 0) && (x  > 0))
			addPropagation(x, y, -1, -1, w8 / wSum, vX, vY, len);
	}
	
}
