/*
 * Holds one ARGB color, white by default, and notifies registered listeners whenever it changes;
 * listener and color access are synchronized on the instance.
 */
package com.bravotec.gui;

import android.graphics.Color;

import com.bravotec.util.HSLColor;

import java.util.HashSet;

/**
 * Default view model that propagates just the logic for color
 */
public class DefaultColorModel implements ColorModel
{
    protected int color = Color.WHITE;
    protected HashSet<ColorModelListener> listeners = new HashSet<ColorModelListener>();

    public DefaultColorModel()
    {
    }

    public DefaultColorModel(int color)
    {
        this.color = color;
    }

    @Override
    public synchronized void addListener(ColorModelListener listener)
    {
        this.listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(ColorModelListener listener)
    {
        this.listeners.remove(listener);
    }

    @Override
    public synchronized void setColor(int color)
    {
        // skip things that already have the same color
        if (this.color == color)
        {
            // Setting an equal color sends no notification, which stops listeners that write the
            // color back from looping.
            return;
        }

        this.color = color;

        // Iterating a copy lets listeners add or remove themselves during colorChanged.
        for (ColorModelListener listener : new HashSet<ColorModelListener>(listeners))
        {
            listener.colorChanged(color);
        }
    }

    /**
     * Replaces just the hue, keeping the current saturation and lightness.
     */
    public void setHue(float value)
    {
        float[] curHSL = HSLColor.fromRGB(color);
        setColor(HSLColor.toRGB(value, curHSL[1], curHSL[2]));
    }

    @Override
    public synchronized int getColor()
    {
        return this.color;
    }
}
