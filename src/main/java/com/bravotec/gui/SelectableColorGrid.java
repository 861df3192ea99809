/*
 * Builds a fixed grid of 5 rows by 13 columns of SelectableColor cells once, in init(). onDraw
 * paints each cell as a framed rectangle, and onTouchEvent maps the position where the finger
 * lifts back to a cell. A tap marks every cell of that color through selectColor, redraws, then
 * calls each listener. Callers set the selection from outside with selectColor alone, which calls
 * no listener.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravotec.util.HSLColor;

import java.util.HashSet;

/**
 * A grid of colors to tap: one column per hue (every 30 degrees) and a last column of greys, from
 * light at the top to dark at the bottom. A tap selects the color under the finger and tells the
 * listeners.
 */
public class SelectableColorGrid extends View {

	public interface Listener {
		void colorChanged(int color);
	}

	/**
	 * Provide a default listener class, so that only the desired methods need to be overridden.
	 */
	public static abstract class DefaultListener implements Listener {
		public void colorChanged(int color) {
		}
	}

	protected static final int HUES = 12;
	protected static final int ROWS = 5;

	protected SelectableColor[][] colors = new SelectableColor[ROWS][HUES + 1];
	/**
	 * A HashSet keeps each listener once, and calls them in no defined order.
	 */
	protected HashSet<Listener> listeners = new HashSet<Listener>();
	protected Paint paint = new Paint();

	public SelectableColorGrid(Context context) {
		super(context);
		init();
	}

	public SelectableColorGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SelectableColorGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	protected void init() {
		for (int row = 0; row < ROWS; ++row) {
			// lightness 80, 65, 50, 35, 20 percent
			float lightness = 80 - row * 15;
			for (int col = 0; col < HUES; ++col) {
				// The hue passed is col * 30 degrees: column 0 gets 0, column 4 gets 120 and
				// column 11 gets 330.
				colors[row][col] = new SelectableColor(HSLColor.toRGB(col * 360f / HUES, 100, lightness));
			}
			// greys from white to black
			int grey = Math.round(255 * (ROWS - 1 - row) / (float) (ROWS - 1));
			// The greys down the rows are 255, 191, 128, 64 and 0; row 1 gives round(255 * 3 / 4)
			// = 191.
			colors[row][HUES] = new SelectableColor(Color.rgb(grey, grey, grey));
		}
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Marks the cells of this color as selected and the others not; listeners are not told.
	 */
	public void selectColor(int color) {
		for (SelectableColor[] row : colors) {
			for (SelectableColor c : row) {
				// Selection goes by color value, so every cell of an equal color is marked; a
				// color not in the grid clears every mark.
				c.selected = c.color == color;
			}
		}
		postInvalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		float cellWidth = getWidth() / (float) (HUES + 1);
		float cellHeight = getHeight() / (float) ROWS;
		float border = AndroidUtils.dpToPixels(getContext(), 2);
		for (int row = 0; row < ROWS; ++row) {
			for (int col = 0; col <= HUES; ++col) {
				SelectableColor c = colors[row][col];
				float left = col * cellWidth, top = row * cellHeight;
				paint.setColor(c.selected ? Color.WHITE : Color.BLACK);
				canvas.drawRect(left, top, left + cellWidth, top + cellHeight, paint);
				paint.setColor(c.color);
				// A selected cell shows a wide white frame, 4 dp inset; the others show a thin
				// black one, 1 dp inset.
				float inset = c.selected ? border * 2 : border / 2;
				canvas.drawRect(left + inset, top + inset, left + cellWidth - inset, top + cellHeight - inset, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Only the lift selects, but DOWN and MOVE are still consumed by returning true, which
		// keeps the rest of the gesture coming to this view.
		if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
			// Example: on a 390 px wide view each column is 30 px, so x = 95 gives column 3. x
			// equal to the width gives 13, which the bounds check rejects.
			int col = (int) (e.getX() * (HUES + 1) / getWidth());
			int row = (int) (e.getY() * ROWS / getHeight());
			if (col >= 0 && col <= HUES && row >= 0 && row < ROWS) {
				int color = colors[row][col].color;
				selectColor(color);
				for (Listener listener : listeners) {
					listener.colorChanged(color);
				}
			}
		}
		return true;
	}
}
