/*
 * Builds a hue-only component selector bound to its own model. getColorModel casts back to
 * DefaultColorModel, which holds only while no other model has been set.
 */
package com.bravotec.gui;

import android.content.Context;
import android.graphics.Color;

/**
 * Slider over the hue circle. It edits its own color model, which starts at pure red, so the bar
 * shows every fully saturated hue.
 */
public class HueSelector extends ColorComponentSelector
{
    public HueSelector(Context context)
    {
        super(context);
        setComponent(Component.HUE);
        setModel(new DefaultColorModel(Color.RED));
    }

    public DefaultColorModel getColorModel()
    {
        return (DefaultColorModel) colorModel;
    }
}
