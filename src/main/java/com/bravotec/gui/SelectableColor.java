/*
 * Mutable pair of packed color int and selection flag, changed in place.
 */
package com.bravotec.gui;

/**
 * A color offered for choice, with whether it is the chosen one.
 */
public class SelectableColor {

	public int color;
	public boolean selected;

	public SelectableColor(int color) {
		this.color = color;
	}
}
