/*
 * Single-method callback that receives the int color reported by a model.
 */
package com.bravotec.gui;

/**
 * Told of each new color of a ColorModel.
 */
public interface ColorModelListener
{
    void colorChanged(int color);
}
