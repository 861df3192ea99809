/*
 * Declares adding and removing listeners, and reading and writing the single int color.
 */
package com.bravotec.gui;

/**
 * Holds one ARGB color shared by several views; listeners hear every change of it.
 */
public interface ColorModel
{
    void addListener(ColorModelListener listener);

    void removeListener(ColorModelListener listener);

    void setColor(int color);

    int getColor();
}
