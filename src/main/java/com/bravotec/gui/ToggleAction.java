/*
 * Functional callback type, so actions can be lambdas or anonymous classes.
 */
package com.bravotec.gui;

import android.view.View;

/**
 * What a toolbar toggle button does when its checked state changes; state is the new state.
 */
public interface ToggleAction {
	void run(View v, boolean state);
}
