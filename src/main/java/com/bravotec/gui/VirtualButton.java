package com.bravotec.gui;

import android.graphics.Canvas;

import com.bravotec.util.Log;

import java.util.HashSet;

/**
 * A virtual button drawn on the screen.
 * 
 * Touching this button spawns an independent thread that keeps firing press
 * events while it is held, using a timestamp to detect a newer touch.
 */
public abstract class VirtualButton {

	public static final String TAG = VirtualButton.class.toString();

	public static interface Listener {
		public void onPress();
	};

	protected boolean pressed = false;
	protected HashSet<Listener> listeners = new HashSet<VirtualButton.Listener>();
	protected long pressedTimestamp = 0;

	public abstract void draw(Canvas canvas);

	/**
	 * Check whether (x, y) fall in the area of action for this virtual button.
	 */
	public abstract boolean contains(float x, float y, float width, float height);

	public boolean capturesEvents() {
		return pressed;
	}

	public void touchDown(float x, float y) {
		this.pressed = true;
		firePressed();
		// Each touch gets a new timestamp, so a repeat thread from an earlier touch sees the
		// mismatch and stops.
		final long repeatTimestamp = this.pressedTimestamp = System.currentTimeMillis();
		new Thread() {
			public void run() {
				// The first repeat comes 300 ms after the press. Later ones come every 15 ms,
				// because 300 − 270 = 30 and that value is then clamped to no less than 15.
				long delay = 300;
				while (repeatTimestamp == pressedTimestamp && pressed) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					delay -= 270;
					delay = Math.max(15, delay);
					// This is checked again after the sleep, so no press fires once the button has
					// been released during the wait.
					if (repeatTimestamp == pressedTimestamp && pressed)
						firePressed();
				}
				Log.d(TAG, "Repeat thread stopped!");
			}
		}.start();
	}

	public void touchUp(float x, float y) {
		this.pressed = false;
	}

	public void setPressed(boolean pressed) {
		this.pressed = pressed;
	}

	public void addListener(Listener l) {
		this.listeners.add(l);
	}

	public void removeListener(Listener l) {
		this.listeners.remove(l);
	}

	protected void firePressed() {
		Log.d(TAG, "*************** firePressed");
		for (Listener l : listeners)
			l.onPress();
	}

}
