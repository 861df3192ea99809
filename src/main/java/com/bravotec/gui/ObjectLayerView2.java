/*
 * A touch-driven overlay view that draws a list of Shape objects over other content through a view
 * matrix that maps model coordinates to screen pixels, and lets the user select, move, scale and
 * rotate them. Touch positions arrive in pixels and are mapped through the inverse of that matrix
 * for hit tests and moves, while each shape maps its model coordinates forward when drawing. A
 * touch-down records the shape and handle under the finger via findShape. The selection itself
 * changes only through a single tap (findSelection), a delegated mouseUp or setSelection, and each
 * change is sent to the listeners. Later move events act on the current selection according to
 * that handle and to whether one or two fingers are down. The shape list is guarded by its own
 * lock and copied for drawing; most marker and feedback shapes share the view's Paint, and Box is
 * the only shape whose hit test can succeed.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import com.bravotec.paplib.R;
import com.bravotec.util.Log;
import com.bravotec.util.MathUtils;
import com.bravotec.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;

public class ObjectLayerView2 extends View {

	/**
	 * Enums & constants
	 */
	public enum Interactor {
		/** No interaction */
		NONE,
		/** A selection has been made within the object */
		SELECTION,
		/** The object is being scaled */
		SCALING,
		/** The object is being rotated */
		ROTATION
	}

	/**
	 * Notified by setSelection each time the selected shape changes, with the new selection, which
	 * is null when the selection is cleared.
	 */
	public interface Listener {
		public void onSelectionChanged(Shape selection);
	}

	private final static String TAG = ObjectLayerView2.class.toString();

	// Touch interaction variables
	protected static final int NONE = 0;
	/**
	 * Gesture modes. ACTION_DOWN always sets DRAG, a second finger landing at least 5 px from the
	 * first sets ZOOM, and lifting any extra finger sets ZOOM_INTERRUPED, which stops both drag
	 * and zoom handling until the next ACTION_DOWN.
	 */
	protected static final int DRAG = 1;
	protected static final int ZOOM = 2;
	protected static final int ZOOM_INTERRUPED = 3;
	protected int mode = NONE;
	/**
	 * Screen position of the last event used in a drag; each move event is turned into a pixel
	 * delta against it.
	 */
	protected float lastTouchX = 0;
	protected float lastTouchY = 0;
	/**
	 * Pixel distance between the first two pointers at the last zoom step; each zoom move scales
	 * by the ratio of the new distance to this one.
	 */
	protected float lastSpacing = 0;
	/**
	 * Screen center of the shape hit at touch-down, used as the pivot for scale and rotation
	 * distances.
	 */
	protected PointF start = new PointF();
	/**
	 * Screen point of the touch-down in a one-finger gesture; midPoint also writes here when a
	 * second finger goes down.
	 */
	protected PointF mid = new PointF();
	protected boolean initialized = false;

	/**
	 * Stroke width in pixels; init replaces this default with 0.025 cm converted to pixels.
	 */
	protected int thickness = 3;
	protected GestureDetectorCompat gestureDetector;
	protected BitmapDrawable scaleBmp;
	protected BitmapDrawable rotateBmp;
	/**
	 * Taken from the scale bitmap's width and used for both the scale and rotate handles, for
	 * drawing and hit testing alike.
	 */
	protected int handleButtonSize;
	protected int handleButtonRadius;

	/**
	 * Elements to draw
	 */
	protected ArrayList<Shape> shapes = new ArrayList<Shape>();
	/**
	 * Shape under the finger at the last ACTION_DOWN; it is cleared at the start of every touch
	 * event, so it lives only until the next event arrives.
	 */
	protected Shape preselection = null;
	protected Shape selection = null;
	/**
	 * Handle chosen at touch-down from findShape; ACTION_UP resets it to SELECTION or NONE
	 * depending on whether a selection exists.
	 */
	protected Interactor interaction = null;
	/**
	 * Total factor already applied during the current scaling drag, so each move applies only the
	 * change since the last one; reset to 1 at touch-down.
	 */
	protected float currentScale = 1f;
	/**
	 * Angle of the selection at touch-down in radians; rotation moves add the swept angle to it.
	 */
	protected float startRotation = 0;

	/** Transform to apply to the view */
	protected Matrix matrix = new Matrix();
	/**
	 * Paint shared by the marker and feedback shapes; each draw sets colour, style and alpha
	 * before use and puts alpha back to 255 afterwards.
	 */
	protected Paint paint = new Paint();
	protected Paint paint2 = new Paint();

	/** Indicates if the view is currently disabled */
	protected boolean disabled;

	/** List of listeners */
	protected HashSet<Listener> listeners = new HashSet<Listener>();

	// Indicates if 'preselection' has to call 'setSelection' directly or if the
	// caller is delegating the notification
	protected boolean delegateMouseUp = false;

	public ObjectLayerView2(Context context) {
		super(context);
		init(context);
	}

	public ObjectLayerView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ObjectLayerView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Initializes the editor
	 */
	public void init(Context context) {
		// 0.025 cm on the device's screen, truncated to whole pixels.
		thickness = (int) AndroidUtils.cmToPixels(context, 0.025f);

		// A single tap runs a hit test at the tap point and redraws; returning true only when
		// something ended up selected.
		gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				findSelection(e.getX(), e.getY());
				invalidate();
				return selection != null;
			}

		});

		// The cast requires both resources to be bitmap drawables, otherwise a ClassCastException
		// is thrown during construction.
		scaleBmp = (BitmapDrawable) getResources().getDrawable(R.drawable.scale_round);
		rotateBmp = (BitmapDrawable) getResources().getDrawable(R.drawable.rotate_round);
		handleButtonSize = scaleBmp.getBitmap().getWidth();
		// Half the handle bitmap width in pixels; handle hit areas and draw offsets are both
		// expressed as multiples of this.
		handleButtonRadius = handleButtonSize / 2;
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	}

	@Override
	public void onDraw(Canvas canvas) {
		// While disabled nothing is drawn, and onTouchEvent ignores input as well.
		if (disabled)
			return;
		// Shapes are drawn in list order, so later additions appear on top; findSelection and
		// findShape walk the list backwards to match.
		for (Shape shape : getShapes()) {
			shape.draw(canvas, matrix);
		}
	}

	/**
	 * Indicates to the view that an existing button click notification should
	 * be delegated to the view via 'mouseUp'
	 */
	public void setDelegateMouseUp(boolean delegate) {
		delegateMouseUp = delegate;
	}

	/**
	 * Handles a mouse up that has been delegated by setting the current
	 * preselection
	 */
	public void mouseUp() {
		// The shape recorded at touch-down is selected only when delegation is on and no later
		// touch event has cleared the preselection.
		if (delegateMouseUp && preselection != null) {
			setSelection(preselection);
			preselection = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (disabled)
			return false;

		// Fed first so that on a single tap its findSelection runs at ACTION_UP before the switch
		// below reads the selection.
		gestureDetector.onTouchEvent(event);

		// Cleared on every event; only ACTION_DOWN sets it again, so a delegated mouseUp must come
		// before the next touch event.
		preselection = null;

		Log.d(TAG, "finger at " + event.getX() + " " + event.getY());

		// Masking strips the pointer index bits so multi-touch actions match their base codes.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		default:
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Any extra finger lifting ends the two-finger gesture, and the remaining finger no
			// longer drags until a fresh ACTION_DOWN.
			mode = ZOOM_INTERRUPED;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			lastSpacing = spacing(event);
			// Fingers 5 px apart or closer are treated as too close to start a zoom, which also
			// avoids dividing by a near-zero spacing later.
			if (lastSpacing > 5f) {
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;

		case MotionEvent.ACTION_DOWN:
			float 	x = event.getX(),
					y = event.getY();

			// We may be moving something at this point
			Pair<Shape, Interactor> pair = findShape(x, y);
			if (pair != null) {
				preselection = pair.left;
				interaction = pair.right;

				// Pivot for scale and rotate taken in screen pixels, the same space as the touch
				// coordinates compared against it.
				start = preselection.getCenterOnScreen(matrix);
				mid = new PointF(x, y);

				currentScale = 1f;
				// The angle is read from the current selection, not the preselection; only Box and
				// EllipticalArea carry an angle, and any other shape starts from 0.
				startRotation = selection instanceof Box ? ((Box) selection).angle
						: selection instanceof EllipticalArea ? ((EllipticalArea) selection).angle : 0;
			} else {
				preselection = null;
			}

			lastTouchX = x;
			lastTouchY = y;
			mode = DRAG;
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves act only on an existing selection, so touching an unselected shape and
			// dragging does nothing until it has been selected by a tap or mouseUp.
			if (selection != null) {
				if (mode == DRAG) {
					float distanceX = event.getX() - lastTouchX;
					float distanceY = event.getY() - lastTouchY;
					if (interaction == Interactor.SELECTION) {
						// Translate the feature into the current view matrix
						Matrix invertedMatrix = new Matrix();
						// The inverse matrix turns the pixel delta into model units; mapVectors
						// ignores translation, so with a view scale of 2 a 10 px drag moves the
						// shape 5 units.
						matrix.invert(invertedMatrix);
						float movePointsArray[] = new float[2];
						movePointsArray[0] = distanceX;
						movePointsArray[1] = distanceY;
						invertedMatrix.mapVectors(movePointsArray);

						selection.translate(movePointsArray[0], movePointsArray[1]);
						invalidate();
						lastTouchX = event.getX();
						lastTouchY = event.getY();
					} else if (interaction == Interactor.SCALING) {
						// The scale factor is the finger's distance from the pivot relative to its
						// distance at touch-down. Example: pivot (100,100) and touch-down
						// (150,100) give d2mid 50; at (200,100) scale is 2 and scale(2/1) is
						// applied; back at (175,100) scale is 1.5 and scale(1.5/2 = 0.75) is
						// applied, leaving a net factor of 1.5.
						float d2mid = MathUtils.distance(start, mid);
						float d2start = MathUtils.distance(start, event.getX(), event.getY());
						if (d2start != 0f) {
							float scale = d2start / d2mid;
							selection.scale(scale / currentScale);
							currentScale = scale;
						}
						lastTouchX = event.getX();
						lastTouchY = event.getY();
					} else if (interaction == Interactor.ROTATION) {
						// Each bearing comes from acos of the x offset over the distance, which
						// only covers 0 to pi, so it is mirrored to 2*pi minus that value when the
						// point lies above the pivot in screen y. Example: pivot (0,0), touch-down
						// (10,0) gives bearing 0; a finger at (0,10) gives pi/2, and at (0,-10)
						// gives 3*pi/2.
						float d2mid = MathUtils.distance(start, mid);
						float d2start = MathUtils.distance(start, event.getX(), event.getY());
						// Both distances must be non-zero because they are divisors in the acos
						// arguments.
						if (d2mid != 0f && d2start != 0f) {
							float angleAtMid = (float) Math.acos((mid.x - start.x) / d2mid);
							if (start.y > mid.y)
								angleAtMid = (float) (2f * Math.PI - angleAtMid);
							float angleAtEvent = (float) Math.acos((event.getX() - start.x) / d2start);
							if (start.y > event.getY())
								angleAtEvent = (float) (2f * Math.PI - angleAtEvent);

							Log.d(TAG, "origAngle=" + angleAtMid + "(cos:" + (mid.x - start.x) / d2mid + ") curAngle=" + angleAtEvent + " (cos: "
									+ (event.getX() - start.x) / d2start + ")");

							// The rotation is set absolutely from the touch-down bearing on every
							// move, not added up per event: the shape's rotation at ACTION_DOWN
							// plus the angle swept since then.
							selection.setRotation(startRotation + angleAtEvent - angleAtMid);
							lastTouchX = event.getX();
							lastTouchY = event.getY();

						}
					} else {
						lastTouchX = event.getX();
						lastTouchY = event.getY();
					}
				} else if (mode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 5f) {
						// Incremental two-finger scale: spacing going from 100 px to 110 px
						// applies scale(1.1), then 110 becomes the new reference.
						float scale = newDist / lastSpacing;
						selection.scale(scale);
						invalidate();
						lastSpacing = newDist;
					}
				}
			}
			break;

		case MotionEvent.ACTION_UP:
			Log.d(TAG, "finger up");
			x = event.getX();
			y = event.getY();
			// Every ACTION_DOWN sets DRAG, so this hit test runs only if no ACTION_DOWN has set a
			// mode since the last up.
			if (mode == NONE) {
				findSelection(x, y);
			}
			if (selection == null) {
				interaction = Interactor.NONE;
			} else {
				interaction = Interactor.SELECTION;
			}
			mode = NONE;
			break;
		}

		// Returning true keeps this view receiving the gesture; with delegation on, a preselection
		// alone does not claim it, so another handler can receive it.
		return selection != null || (delegateMouseUp ? false : preselection != null);
	}

	/**
	 * Determine the space between the first two fingers
	 */
	private float spacing(MotionEvent event) {
		// Reads pointers 0 and 1, so it needs at least two pointers; it is only called on a
		// pointer-down and in ZOOM mode, which ends when an extra finger lifts.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Adds a new shape to the layer
	 */
	public void add(Shape shape) {
		// The lock lets shapes be added from other threads while onDraw and the hit tests read the
		// list.
		synchronized (shapes) {
			shapes.add(shape);
		}
		// postInvalidate can be called from any thread, unlike invalidate.
		postInvalidate();
	}

	/**
	 * Remove a shape from the list
	 */
	public void remove(Shape shape) {
		synchronized (shapes) {
			shapes.remove(shape);
		}
		postInvalidate();
	}

	/**
	 * Removes all shapes from the layer
	 */
	public void clear() {
		synchronized (shapes) {
			shapes.clear();
		}
		postInvalidate();
	}

	/**
	 * Deletes the currently selected shape from the layer
	 */
	public void deleteCurrentSelection() {
		// The shape is removed before the selection is cleared, so listeners are notified with
		// null after it has left the list.
		if (selection != null) {
			synchronized (shapes) {
				shapes.remove(selection);
			}
			setSelection(null);
			postInvalidate();
		}
	}

	/**
	 * Sets the currently selected shape
	 */
	public void setSelection(Shape selection) {
		// Reselecting the current shape returns early, so listeners hear nothing and the selected
		// flags stay as they are.
		if (this.selection == selection)
			return;
		if (this.selection != null)
			this.selection.setSelected(false);
		this.selection = selection;
		if (this.selection != null) {
			this.selection.setSelected(true);
		}
		// Listeners are called even when the new selection is null.
		fireSelectionChanged(this.selection);
		postInvalidate();
	}

	/**
	 * @return The currently selected shape
	 */
	public Shape getSelection() {
		return selection;
	}

	/**
	 * Sets a value indicating if the editor is disabled
	 */
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
		postInvalidate();
	}

	/**
	 * Sets the view matrix
	 */
	public void setMatrix(Matrix matrix) {
		// The matrix is stored by reference, so later changes to the caller's Matrix move the
		// overlay at the next redraw.
		this.matrix = matrix;
		postInvalidate();
	}

	/**
	 * @return The list of shapes in the layer
	 */
	public ArrayList<Shape> getShapes() {
		synchronized (shapes) {
			// A copy taken under the lock lets callers such as onDraw iterate without holding it
			// while the list changes.
			return new ArrayList<Shape>(shapes);
		}
	}

	/**
	 * Searches for the selected shape (if any) at the supplied coordinates. If
	 * a shape is found it is marked as selected and becomes the current
	 * selection. Otherwise the selection is cleared.
	 */
	public void findSelection(float x, float y) {
		Log.d(TAG, "findSelection: " + x + ", " + y);
		Matrix invertedMatrix = new Matrix();
		matrix.invert(invertedMatrix);

		float movePointsArray[] = new float[2];
		movePointsArray[0] = x;
		movePointsArray[1] = y;
		// mapPoints includes the matrix translation, unlike the mapVectors call used for drag
		// deltas.
		invertedMatrix.mapPoints(movePointsArray);
		synchronized (shapes) {
			// Walking backwards tests the topmost drawn shape first, so it wins where shapes
			// overlap.
			for (int i = shapes.size() - 1; i >= 0; --i) {
				Shape shape = shapes.get(i);
				if (shape.contains(movePointsArray[0], movePointsArray[1])) {
					setSelection(shape);
					Log.d(TAG, "selection: " + selection);
					shape.setSelected(true);
					return;
				} else {
					// Shapes above the one that is hit are marked unselected; those below it are
					// not visited.
					shape.setSelected(false);
				}
			}
		}
		// A tap that hits nothing clears the selection and notifies the listeners.
		setSelection(null);
	}

	/**
	 * Returns the shape & selection type for the supplied coordinates
	 */
	public Pair<Shape, Interactor> findShape(float x, float y) {
		Matrix invertedMatrix = new Matrix();
		matrix.invert(invertedMatrix);

		float movePointsArray[] = new float[2];
		movePointsArray[0] = x;
		movePointsArray[1] = y;
		invertedMatrix.mapPoints(movePointsArray);

		// The current selection is probably going to be the one we want, so take
		// care of that first
		if (selection != null) {
			Interactor type = selection.getInteraction(movePointsArray[0], movePointsArray[1]);
			if (type != null && type != Interactor.NONE) {
				return new Pair<Shape, Interactor>(selection, type);
			}
		}

		synchronized (shapes) {
			for (int i = shapes.size() - 1; i >= 0; --i) {
				Shape shape = shapes.get(i);
				Interactor type = shape.getInteraction(movePointsArray[0], movePointsArray[1]);
				if (type != Interactor.NONE) {
					return new Pair<Shape, Interactor>(shape, type);
				}
			}
		}
		return null;
	}

	/**
	 * Adds a new listener
	 */
	public void addListener(Listener listener) {
		// Held in a HashSet, so adding the same listener twice has no effect and notification
		// order is unspecified.
		listeners.add(listener);
	}

	/**
	 * Removes a listener
	 */
	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	protected void fireSelectionChanged(Shape selection) {
		for (Listener l : listeners) {
			l.onSelectionChanged(selection);
		}
	}

	/**
	 * Model for a generic shape
	 */
	public abstract class Shape {
		/**
		 * Opacity in [0,1]; the marker and feedback shapes skip drawing at 0 or below and multiply
		 * their paint alpha by it.
		 */
		float alpha = 1;
		protected boolean selected = false;

		/**
		 * @return Whether the supplied point lies inside this shape
		 */
		public abstract boolean contains(float x, float y);

		/**
		 * @return The kind of interaction available at the supplied point
		 */
		public Interactor getInteraction(float x, float y) {
			// Default hit behaviour: anything inside the shape can be moved, and there are no
			// handles.
			return contains(x, y) ? Interactor.SELECTION : Interactor.NONE;
		}

		/**
		 * Set this shape as selected or not
		 */
		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		/**
		 * Draw method
		 */
		abstract public void draw(Canvas canvas, Matrix viewMatrix);

		/**
		 * Translates this shape by the supplied offset
		 */
		abstract public void translate(float offsetX, float offsetY);

		/**
		 * Sets the rotation of the shape (in radians)
		 */
		public void setRotation(float angle) {
		}

		/**
		 * Scales this shape by the supplied offset
		 */
		abstract public void scale(float scale);

		/**
		 * @return The center of the shape in screen coordinates
		 */
		abstract public PointF getCenterOnScreen(Matrix viewMatrix);

		//class to animate a variable by time using linear interpolations
		TimeInterpolatedVariable varAlpha = new TimeInterpolatedVariable() {
			@Override
			public void onValueChange(float value) {
				// Each interpolated value goes through setAlpha, so every step of a fade also
				// schedules a redraw.
				setAlpha(value);
			}
		};

		/**
		 * Sets the objects alpha value (in [0,1])
		 */
		public void setAlpha(float alpha) {
			// Stored as is; draw code rounds alpha times 255 into a paint alpha, so values outside
			// [0,1] are not clamped here.
			this.alpha = alpha;
			postInvalidate();
		}

		/**
		 * Starts fading in at the specified time
		 */
		public void fadeIn(long timeMS) {
			// Fade in goes to full opacity with 200 added to the given start time, while fade out
			// to zero uses the time as given and a 1000 argument.
			varAlpha.setValueTransition(1, timeMS + 200, 200);
		}

		/**
		 * Starts fading out at the specified time
		 */
		public void fadeOut(long timeMS) {
			varAlpha.setValueTransition(0, timeMS, 1000);
		}
	}

	/**
	 * Model for an elliptical area marker
	 */
	public class EllipticalArea extends Shape {
		/**
		 * Center (x, y) and size scale are in model units; angle is in radians; aspectRatio sets
		 * the width-to-height ratio of the inner ellipse.
		 */
		float x;
		float y;
		float scale;
		float aspectRatio;
		float angle;
		boolean visible = true;

		public EllipticalArea(float x, float y, float scale, float aspectRatio, float angle) {
			this.x = x;
			this.y = y;
			this.scale = scale;
			this.aspectRatio = aspectRatio;
			this.angle = angle;
		}

		@Override
		public boolean contains(float x, float y) {
			// Never hit, and getInteraction returns NONE, so touches never select or move this
			// marker.
			return false;
		}

		@Override
		public void draw(Canvas canvas, Matrix viewMatrix) {
			if (alpha <= 0)
				return;

			if (!visible)
				return;

			// Only the screen center of this mapped square is used below for the centre dot and
			// the ellipse.
			RectF rect = new RectF(x - scale, y - scale, x + scale, y + scale);
			viewMatrix.mapRect(rect);

			canvas.save();
			canvas.translate(rect.centerX(), rect.centerY());

			// The dot radius comes from a dimension resource, so its size on screen does not
			// change with the view zoom.
			float radius = getResources().getDimension(R.dimen.object_layer_point_size) / 2f;
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(R.color.manipulator));
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawCircle(0, 0, radius, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(thickness);
			paint.setColor(Color.WHITE);
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawCircle(0, 0, radius, paint);

			canvas.restore();

			canvas.save();

			paint.setStrokeWidth(thickness * 0.65f);
			Matrix m = new Matrix();
			// The two half-axes always sum to 2*scale: with scale 10 and aspectRatio 3, innerw is
			// 15 and innerh is 5; with aspectRatio 1 both are 10.
			float innerw = 2 * scale * aspectRatio / (1f + aspectRatio);
			float innerh = innerw / aspectRatio;
			// The ellipse is rotated by minus the angle, converted to degrees, about the origin
			// and then moved to the screen center.
			m.postRotate((float) (-angle * 180 / Math.PI));
			m.postTranslate(rect.centerX(), rect.centerY());

			// setMatrix replaces the canvas matrix outright, so the save and restore around it
			// bring back the previous transform.
			canvas.setMatrix(m);
			RectF r = new RectF(-innerw, -innerh, innerw, innerh);
			// Mapping this rectangle through the view matrix only supplies the on-screen width and
			// height; the oval is then drawn centred at the origin of the rotated canvas.
			viewMatrix.mapRect(r);
			canvas.drawOval(new RectF(-r.width() / 2, -r.height() / 2, r.width() / 2, r.height() / 2), paint);

			paint.setAlpha(255);
			canvas.restore();
		}

		@Override
		public void translate(float offsetX, float offsetY) {
			x += offsetX;
			y += offsetY;
		}

		@Override
		public void scale(float s) {
			// Multiplies the half size with no limits, unlike Box.scale.
			this.scale *= s;
		}

		@Override
		public void setRotation(float angle) {
			this.angle = angle;
		}

		public void setAspectRatio(float aspectRatio) {
			this.aspectRatio = aspectRatio;
		}

		public void setCenter(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public void setScale(float scale) {
			this.scale = scale;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		@Override
		public Interactor getInteraction(float x, float y) {
			return Interactor.NONE;
		}

		@Override
		public PointF getCenterOnScreen(Matrix viewMatrix) {
			return new PointF(x, y);
		}

	}

	/**
	 * Model for a circular area marker
	 */
	public class CircularArea extends Shape {
		/**
		 * Center and radius are in model units; the outer ring follows the view zoom while the
		 * centre dot keeps a fixed pixel size.
		 */
		float x;
		float y;
		float radius;
		boolean visible = true;

		public CircularArea(float x, float y, float scale) {
			this.x = x;
			this.y = y;
			this.radius = scale;
		}

		@Override
		public boolean contains(float x, float y) {
			return false;
		}

		@Override
		public void draw(Canvas canvas, Matrix viewMatrix) {
			if (alpha <= 0)
				return;

			if (!visible)
				return;

			RectF rect = new RectF(x - radius, y - radius, x + radius, y + radius);
			viewMatrix.mapRect(rect);

			float w = rect.width();
			// Half the mapped width gives the outer ring's screen radius, so the ring grows and
			// shrinks with the view scale.
			float outerradius = w / 2;

			canvas.save();
			canvas.translate(rect.centerX(), rect.centerY());

			float innerradius = getResources().getDimension(R.dimen.object_layer_point_size) / 2f;
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(R.color.manipulator));
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawCircle(0, 0, innerradius, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(thickness);
			paint.setColor(Color.WHITE);
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawCircle(0, 0, innerradius, paint);

			paint.setStrokeWidth(thickness * 0.65f);
			canvas.drawCircle(0, 0, outerradius, paint);

			paint.setAlpha(255);
			canvas.restore();
		}

		@Override
		public void translate(float offsetX, float offsetY) {
			x += offsetX;
			y += offsetY;
		}

		@Override
		public void scale(float scale) {
			this.radius *= scale;
		}

		public void setCenter(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public void setRadius(float radius) {
			this.radius = radius;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		@Override
		public Interactor getInteraction(float x, float y) {
			return Interactor.NONE;
		}

		@Override
		public PointF getCenterOnScreen(Matrix viewMatrix) {
			return new PointF(x, y);
		}

	}

	/**
	 * Model for a square area marker
	 */
	public class BoxArea extends Shape {
		float x;
		float y;
		float radius;
		boolean visible = true;

		public BoxArea(float x, float y, float scale) {
			this.x = x;
			this.y = y;
			this.radius = scale;
		}

		@Override
		public boolean contains(float x, float y) {
			return false;
		}

		@Override
		public void draw(Canvas canvas, Matrix viewMatrix) {
			if (alpha <= 0)
				return;

			if (!visible)
				return;

			// Only the mapped width is used, so the outline is always drawn as a square of that
			// side.
			RectF rect = new RectF(x - radius, y - radius, x + radius, y + radius);
			viewMatrix.mapRect(rect);
			float w = rect.width();

			canvas.save();
			canvas.translate(rect.centerX(), rect.centerY());

			float inner = getResources().getDimension(R.dimen.object_layer_point_size) / 2f;
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(getResources().getColor(R.color.manipulator));
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawCircle(0, 0, inner, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(thickness);
			paint.setColor(Color.WHITE);
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawCircle(0, 0, inner, paint);

			paint.setStrokeWidth(thickness * 0.65f);
			canvas.drawRect(-w / 2, -w / 2, w / 2, w / 2, paint);

			paint.setAlpha(255);
			canvas.restore();
		}

		@Override
		public void translate(float offsetX, float offsetY) {
			x += offsetX;
			y += offsetY;
		}

		@Override
		public void scale(float scale) {
			this.radius *= scale;
		}

		public void setCenter(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public void setRadius(float radius) {
			this.radius = radius;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		@Override
		public Interactor getInteraction(float x, float y) {
			return Interactor.NONE;
		}

		@Override
		public PointF getCenterOnScreen(Matrix viewMatrix) {
			return new PointF(x, y);
		}

	}

	/**
	 * Model for  an tool used to select the hue
	 */
	public class HueSelection extends Shape {
		float x;
		float y;
		float radius;
		boolean visible = true;
		Bitmap bkg;

		public HueSelection(float x, float y, float radius) {
			this.x = x;
			this.y = y;
			this.radius = radius;

			// One pixel per hue degree at full saturation and 50% lightness; draw rewrites every
			// pixel anyway before stretching it over the bar.
			bkg = Bitmap.createBitmap(360, 1, Bitmap.Config.ARGB_8888);
			float[] hsl = new float[] { 0f, 1f, 0.5f };
			for (int i = 0; i < 360; ++i) {
				hsl[0] = i;
				bkg.setPixel(i, 0, AndroidUtils.hslToRgb(hsl));
			}
		}

		@Override
		public boolean contains(float x, float y) {
			return false;
		}

		@Override
		public void draw(Canvas canvas, Matrix viewMatrix) {
			if (alpha <= 0)
				return;

			if (!visible)
				return;

			// x picks the highlighted hue: x 0.5 gives 90 degrees, and Java's remainder keeps the
			// sign, so a negative x gives a negative hue, which the folding below handles.
			float mid = x * 180f % 360f;
			// radius shrinks the highlighted band: radius 12 gives 30 degrees each side of the
			// middle hue.
			float range = 360f / radius;
			float[] hsl = new float[] { 0f, 1f, 0.5f };
			for (int i = 0; i < 360; ++i) {
				hsl[0] = i;

				float distance = i - mid;
				if (distance < 0)
					distance = -distance;

				// Fold the hue distance back into [0, 180]
				while (distance > 180) {
					distance = 360 - distance;
					if (distance < 0)
						distance = -distance;
				}

				// Hues inside the band keep full colour; the rest are shown darker and less
				// saturated.
				if (distance <= range) {
					hsl[1] = 1f;
					hsl[2] = 0.5f;
				} else {
					hsl[1] = 0.35f;
					hsl[2] = 0.25f;
				}
				bkg.setPixel(i, 0, AndroidUtils.hslToRgb(hsl));
			}

			canvas.save();
			// The bar is laid out around half the canvas height and then shifted up a quarter, so
			// it sits centred at a quarter of the height, spanning 10% to 90% of the width and 30
			// strokes tall.
			canvas.translate(0, -canvas.getHeight() / 4f);

			paint.setAntiAlias(true);
			paint.setAlpha(Math.round(alpha * 255));
			paint.setStyle(Paint.Style.FILL);
			RectF rect = new RectF(canvas.getWidth() * 0.1f, canvas.getHeight() * 0.5f - thickness * 15, canvas.getWidth() * 0.9f,
					canvas.getHeight() * 0.5f + thickness * 15);
			// The 360 by 1 strip is stretched over the whole bar rectangle.
			canvas.drawBitmap(bkg, new Rect(0, 0, bkg.getWidth(), bkg.getHeight()), rect, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(thickness);
			paint.setColor(Color.WHITE);
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawRect(rect, paint);

			paint.setColor(getResources().getColor(R.color.manipulator));
			paint.setAlpha(255);
			canvas.restore();
		}

		@Override
		public void translate(float offsetX, float offsetY) {
			x += offsetX;
			y += offsetY;
		}

		@Override
		public void scale(float scale) {
			this.radius *= scale;
		}

		public void setCenter(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public void setRadius(float radius) {
			this.radius = radius;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		@Override
		public Interactor getInteraction(float x, float y) {
			return Interactor.NONE;
		}

		@Override
		public PointF getCenterOnScreen(Matrix viewMatrix) {
			return new PointF(x, y);
		}

	}

	/**
	 * Model for a tool showing the range of a color change
	 */
	public class ColorChangeSelection extends Shape {
		float x;
		float y;
		float radius;
		boolean visible = true;
		Bitmap bkg;

		public ColorChangeSelection(float x, float y, float radius) {
			this.x = x;
			this.y = y;
			this.radius = radius;

			// 25 pixel pairs, one bright and one dark per ramp step.
			bkg = Bitmap.createBitmap(50, 1, Bitmap.Config.ARGB_8888);
		}

		@Override
		public boolean contains(float x, float y) {
			return false;
		}

		@Override
		public void draw(Canvas canvas, Matrix viewMatrix) {
			if (alpha <= 0)
				return;

			if (!visible)
				return;

			float start, end;
			// Picks which part of the ramp is lit: radius 0.5 lights ramp 0.5 to 1, steps 12 to
			// 24; radius 4 lights ramp 0 to 0.25, steps 0 to 6.
			if (radius < 1) {
				start = 1f - radius;
				end = 1;
			} else {
				start = 0;
				end = 1f / radius;
			}

			int num = 25;
			for (int i = 0; i < num; ++i) {
				// Ramp runs from 0 at step 0 to 1 at step 24, so the bright pixel rises from grey
				// 128 to 255 while the dark one falls from 128 to 0.
				float ramp = (i + 0f) / (num - 1f);
				int g1 = (int) Math.round(127.5 + ramp * 127.5f);
				int g2 = (int) Math.round(127.5 - ramp * 127.5f);
				if (ramp >= start && ramp <= end) {
					bkg.setPixel(2 * i, 0, Color.rgb(g1, g1, g1));
					bkg.setPixel(2 * i + 1, 0, Color.rgb(g2, g2, g2));
				} else {
					// Steps outside the lit window are black.
					bkg.setPixel(2 * i, 0, Color.BLACK);
					bkg.setPixel(2 * i + 1, 0, Color.BLACK);
				}
			}

			canvas.save();
			canvas.translate(0, -canvas.getHeight() / 4f);

			paint.setAntiAlias(true);
			paint.setAlpha(Math.round(alpha * 255));
			paint.setStyle(Paint.Style.FILL);
			RectF rect = new RectF(canvas.getWidth() * 0.1f, canvas.getHeight() * 0.5f - thickness * 15, canvas.getWidth() * 0.9f,
					canvas.getHeight() * 0.5f + thickness * 15);
			canvas.drawBitmap(bkg, new Rect(0, 0, bkg.getWidth(), bkg.getHeight()), rect, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(thickness);
			paint.setColor(Color.WHITE);
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawRect(rect, paint);

			paint.setColor(getResources().getColor(R.color.manipulator));
			paint.setAlpha(255);
			canvas.restore();
		}

		@Override
		public void translate(float offsetX, float offsetY) {
			x += offsetX;
			y += offsetY;
		}

		@Override
		public void scale(float scale) {
			this.radius *= scale;
		}

		public void setCenter(float x, float y) {
			this.x = x;
			this.y = y;
		}

		public void setRadius(float radius) {
			this.radius = radius;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		@Override
		public Interactor getInteraction(float x, float y) {
			return Interactor.NONE;
		}

		@Override
		public PointF getCenterOnScreen(Matrix viewMatrix) {
			return new PointF(x, y);
		}

	}

	/**
	 * Model for a tool showing a value as a bar
	 */
	public class ValueScale extends Shape {
		float value = 0;
		boolean visible = true;
		Bitmap bkg;

		public ValueScale() {
			super();
			bkg = Bitmap.createBitmap(50, 1, Bitmap.Config.ARGB_8888);
		}

		@Override
		public boolean contains(float x, float y) {
			return false;
		}

		@Override
		public void draw(Canvas canvas, Matrix viewMatrix) {
			if (alpha <= 0)
				return;

			if (!visible)
				return;

			canvas.save();
			canvas.translate(0, -canvas.getHeight() / 4f);

			paint.setAntiAlias(true);
			paint.setAlpha(Math.round(alpha * 255));
			paint.setStyle(Paint.Style.FILL);
			RectF rect = new RectF(canvas.getWidth() * 0.1f, canvas.getHeight() * 0.5f - thickness * 15, canvas.getWidth() * 0.9f,
					canvas.getHeight() * 0.5f + thickness * 15);
			// The bar fill is clamped to [0,1]: value 0.5 puts its right edge at 0.1 + 0.4 = 50%
			// of the width, and any value of 1 or more fills to 90%.
			RectF barrect = new RectF(canvas.getWidth() * 0.1f, canvas.getHeight() * 0.5f - thickness * 15, canvas.getWidth() * (0.1f + 0.8f
					* Math.min(Math.max(0f, value), 1f)), canvas.getHeight() * 0.5f + thickness * 15);

			paint.setColor(Color.argb(200, 255, 0, 0));
			paint.setColor(getResources().getColor(R.color.manipulator));
			// The fill is drawn at up to 200 of 255, so the frame stays more opaque than the bar.
			paint.setAlpha(Math.round(alpha * 200));
			canvas.drawRect(barrect, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(thickness);
			paint.setColor(Color.WHITE);
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawRect(rect, paint);

			paint.setColor(getResources().getColor(R.color.manipulator));
			paint.setAlpha(255);
			canvas.restore();
		}

		@Override
		public void translate(float offsetX, float offsetY) {
		}

		@Override
		public void scale(float scale) {
		}

		@Override
		public void setRotation(float angle) {
		}

		public void setValue(float value) {
			this.value = value;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		@Override
		public Interactor getInteraction(float x, float y) {
			return Interactor.NONE;
		}

		@Override
		public PointF getCenterOnScreen(Matrix viewMatrix) {
			return new PointF(0, 0);
		}

	}

	/**
	 * Model for a feedback display of the scanlines settings
	 */
	public class ScanlinesFeedback extends Shape {
		public float intensity = 0;
		public float angle = 0;
		public float lines = 0;
		boolean visible = true;
		/**
		 * All sizes are multiples of the stroke thickness, which init has already set because this
		 * is an inner class created after the view is constructed.
		 */
		float gap = thickness * 2;
		float len = thickness * 45;
		float radius = thickness * 18;
		Bitmap tmp;

		public ScanlinesFeedback() {
			super();
			// The view's shared paint is changed here, since this inner class has no paint of its
			// own.
			paint.setAntiAlias(true);
			paint.setStrokeWidth(thickness);

			// The bar and circle are drawn once into this bitmap, sized to hold the bar's full
			// length plus half a stroke on each side, so draw only needs to rotate and blit it.
			tmp = Bitmap.createBitmap((int) Math.ceil(2 * len + thickness), (int) Math.ceil(2 * len + thickness), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tmp);
			canvas.translate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
			// Each figure is filled with the manipulator colour and then outlined in white.
			paintFill();
			canvas.drawRect(-len, -thickness, len, thickness, paint);
			paintStroke();
			canvas.drawRect(-len, -thickness, len, thickness, paint);
			paintFill();
			canvas.drawCircle(0, 0, radius, paint);
			paintStroke();
			canvas.drawCircle(0, 0, radius, paint);
		}

		@Override
		public boolean contains(float x, float y) {
			return false;
		}

		@Override
		public void draw(Canvas canvas, Matrix viewMatrix) {
			if (alpha <= 0)
				return;

			if (!visible)
				return;

			canvas.save();
			canvas.translate(0, -canvas.getHeight() / 4f);

			paint.setAntiAlias(true);
			paint.setAlpha(Math.round(alpha * 255));
			paint.setStyle(Paint.Style.FILL);
			RectF rect = new RectF(canvas.getWidth() * 0.1f, canvas.getHeight() * 0.5f - thickness * 15, canvas.getWidth() * 0.9f,
					canvas.getHeight() * 0.5f + thickness * 15);
			RectF barrect = new RectF(canvas.getWidth() * 0.1f, canvas.getHeight() * 0.5f - thickness * 15, canvas.getWidth() * (0.1f + 0.8f
					* Math.min(Math.max(0f, intensity), 1f)), canvas.getHeight() * 0.5f + thickness * 15);

			paint.setColor(getResources().getColor(R.color.manipulator));
			paint.setAlpha(Math.round(alpha * 200));
			canvas.drawRect(barrect, paint);

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(thickness);
			paint.setColor(Color.WHITE);
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawRect(rect, paint);

			canvas.save();
			// Moves to the horizontal centre, just below the intensity bar, one gap plus half the
			// bitmap lower so the rotated bitmap sits clear of the bar.
			canvas.translate(canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f + thickness * 15 + gap + len);
			canvas.save();
			// angle is in radians; the canvas rotation takes degrees.
			canvas.rotate(angle * 180f / (float) Math.PI);
			paint.setAlpha(Math.round(alpha * 255));
			canvas.drawBitmap(tmp, -tmp.getWidth() / 2f, -tmp.getHeight() / 2f, paint);
			canvas.restore();
			paint.setColor(Color.WHITE);
			paint.setAlpha(Math.round(alpha * 255));
			paint.setTextSize(getResources().getDimension(R.dimen.regular_text_size));
			// The line count is truncated to an integer for display.
			String text = "" + (int) lines;
			Rect rect2 = new Rect();
			paint.getTextBounds(text, 0, text.length(), rect2);
			// Offsetting by the text bounds' center puts the number at the middle of the rotated
			// figure, over the circle.
			canvas.drawText(text, -rect2.centerX(), -rect2.centerY(), paint);
			canvas.restore();

			paint.setAlpha(255);
			canvas.restore();
		}

		protected void paintFill() {
			paint.setColor(getResources().getColor(R.color.manipulator));
			paint.setStyle(Paint.Style.FILL);
		}

		protected void paintStroke() {
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
		}

		@Override
		public void translate(float offsetX, float offsetY) {
		}

		@Override
		public void scale(float scale) {
		}

		@Override
		public void setRotation(float angle) {
		}

		public void setAngle(float angle) {
			this.angle = angle;
		}

		public void setIntensity(float intensity) {
			this.intensity = intensity;
		}

		public void setLines(float lines) {
			this.lines = lines;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		@Override
		public Interactor getInteraction(float x, float y) {
			return Interactor.NONE;
		}

		@Override
		public PointF getCenterOnScreen(Matrix viewMatrix) {
			return new PointF(0, 0);
		}

	}

	/**
	 * Model for a rectangle
	 */
	public class Box extends Shape {
		/**
		 * scale is the factor applied so far, kept within [minScale, maxScale]; the corners are in
		 * model units, and contains expects x1 <= x2 and y1 <= y2.
		 */
		protected float minScale = 1f;
		protected float maxScale = 40f;
		protected float scale = 1f;
		protected float angle = 0;
		public float x1 = 0;
		public float x2 = 0;
		public float y1 = 0;
		public float y2 = 0;
		/**
		 * Grows by one on every draw and shifts the dash phase, so the outline appears to move.
		 */
		public float selectionOffset;
		/**
		 * This Paint hides the view's shared one, so the dash path effects set in draw stay off
		 * the other shapes' paint.
		 */
		protected Paint paint = new Paint();
		protected boolean scaleHandle = false;
		protected boolean rotateHandle = false;

		public Box(float x1, float y1, float x2, float y2) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
		}

		public Box(float x1, float y1, float x2, float y2, float minScale, float maxScale) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.minScale = minScale;
			this.maxScale = maxScale;
		}

		public Box(final float x1, final float y1, final float x2, final float y2, final float minScale, final float maxScale,
				final boolean scaleHandle, final boolean rotateHandle) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.minScale = minScale;
			this.maxScale = maxScale;
			this.scaleHandle = scaleHandle;
			this.rotateHandle = rotateHandle;
		}

		@Override
		public boolean contains(float x, float y) {
			Log.d(TAG, "############### contains " + x + "," + y + " in " + x1 + "," + y1 + ", " + x2 + "," + y2);
			// Tests the corner rectangle only; angle is not applied to the point.
			if (x1 <= x && x <= x2 && y1 <= y && y <= y2)
				return true;
			else
				return false;
		}

		@Override
		public Interactor getInteraction(float x, float y) {
			if (scaleHandle) {
				// The handle radius in pixels is converted to model units with the inverse view
				// matrix, so hit areas keep the same size on screen at any zoom.
				float[] handleScreenSize = new float[2];
				handleScreenSize[0] = handleButtonRadius;
				handleScreenSize[1] = handleButtonRadius;
				Matrix invertedMatrix = new Matrix();
				matrix.invert(invertedMatrix);
				invertedMatrix.mapVectors(handleScreenSize);
				float margin = handleScreenSize[0] * 0.7f;
				// Example: view scale 2 and handle radius 20 px give 10 model units, so the scale
				// handle centre is at (x2+7, y2+7) and it is hit within 12 units.
				if (MathUtils.distance(x2 + margin, y2 + margin, x, y) < handleScreenSize[0] * 1.2f) {
					Log.d(TAG, "$$$$$$$$$$$$$$$$$$$$$ SCALING!!!");
					return Interactor.SCALING;
				}
			}
			if (rotateHandle) {
				float[] handleScreenSize = new float[2];
				handleScreenSize[0] = handleButtonRadius;
				handleScreenSize[1] = handleButtonRadius;
				Matrix invertedMatrix = new Matrix();
				matrix.invert(invertedMatrix);
				invertedMatrix.mapVectors(handleScreenSize);
				float margin = handleScreenSize[0] * 0.7f;
				// The rotate handle is tested the same way, mirrored above the top-right corner at
				// (x2+margin, y1-margin); when the handles overlap the scale handle wins because
				// it is checked first.
				if (MathUtils.distance(x2 + margin, y1 - margin, x, y) < handleScreenSize[0] * 1.2f) {
					return Interactor.ROTATION;
				}
			}
			return contains(x, y) ? Interactor.SELECTION : Interactor.NONE;
		}

		@Override
		public void draw(Canvas canvas, Matrix viewMatrix) {
			// Boxes are only drawn while selected, so the selected branches below always apply: 20
			// px dashes and a stroke of twice the thickness.
			if (!selected)
				return;

			RectF rect = new RectF(x1, y1, x2, y2);
			viewMatrix.mapRect(rect);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(selected ? 2 * thickness : thickness);

			float segmentsize = selected ? 20 : 8;
			selectionOffset++;
			float w = rect.width();
			float h = rect.height();
			RectF rect2 = new RectF(-w / 2, -h / 2, w / 2, h / 2);

			canvas.save();
			// The outline is drawn about the mapped centre so that it can be rotated in place by
			// the angle.
			canvas.translate(rect.centerX(), rect.centerY());
			canvas.rotate(angle * 180f / (float) Math.PI);

			paint.setColor(Color.BLACK);
			// Two passes with the same dash length, the second shifted by one dash, give
			// alternating black and white segments that stay visible on light and dark
			// backgrounds.
			paint.setPathEffect(new DashPathEffect(new float[] { segmentsize, segmentsize }, 0 + selectionOffset));
			canvas.drawRect(rect2, paint);
			paint.setColor(Color.WHITE);
			paint.setPathEffect(new DashPathEffect(new float[] { segmentsize, segmentsize }, segmentsize + selectionOffset));
			canvas.drawRect(rect2, paint);

			canvas.restore();

			if (scaleHandle) {
				canvas.save();
				// The bitmap's top-left is placed 0.3 radius inside the bottom-right corner; with
				// a bitmap 2 radii wide its centre lands 0.7 radius beyond it, matching the hit
				// margin in getInteraction.
				canvas.translate(rect.right - handleButtonRadius * 0.3f, rect.bottom - handleButtonRadius * 0.3f);

				canvas.drawBitmap(scaleBmp.getBitmap(), 0, 0, paint);

				canvas.restore();
			}

			if (rotateHandle) {
				canvas.save();
				// Same layout above the top-right corner: top-left at 1.7 radius above the top,
				// centre at 0.7 radius above it.
				canvas.translate(rect.right - handleButtonRadius * 0.3f, rect.top - handleButtonRadius * 1.7f);

				canvas.drawBitmap(rotateBmp.getBitmap(), 0, 0, paint);

				canvas.restore();
			}

			// Requesting another frame from inside draw keeps the view redrawing while a box is
			// shown, which animates the dash offset.
			postInvalidate();
		}

		@Override
		public void translate(float offsetX, float offsetY) {
			// Adjust position of this shape
			x1 += offsetX;
			y1 += offsetY;
			x2 += offsetX;
			y2 += offsetY;
		}

		@Override
		public void scale(float s) {
			// The requested factor is clamped and only the part that fits is applied. Example:
			// scale 1, limits 1 to 40, s 2 turn (0,0)-(10,20) into (-5,-10)-(15,30) around the
			// centre (5,10); at scale 40, s 2 gives actualScale 1 and nothing changes.
			float newScale = Math.max(minScale, Math.min(maxScale, scale * s));
			float actualScale = newScale / scale;
			scale = newScale;

			float centerX = (x1 + x2) / 2f;
			float centerY = (y1 + y2) / 2f;
			float diffX = (x2 - x1) / 2f * actualScale;
			x1 = centerX - diffX;
			float diffY = (y2 - y1) / 2f * actualScale;
			y1 = centerY - diffY;
			x2 = centerX + diffX;
			y2 = centerY + diffY;
		}

		@Override
		public void setRotation(float angle) {
			this.angle = angle;
		}

		@Override
		public PointF getCenterOnScreen(Matrix viewMatrix) {
			// Centre of the corner rectangle mapped to screen pixels, the same space as the touch
			// coordinates it is compared with.
			RectF rect = new RectF(x1, y1, x2, y2);
			viewMatrix.mapRect(rect);
			return new PointF(rect.centerX(), rect.centerY());
		}

	}

}
