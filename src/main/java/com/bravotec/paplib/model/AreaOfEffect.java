/*
 * Holds an effect's mask settings as plain public fields that callers set directly. The defaults
 * are no mask, not inverted and NORMAL blending. copy gives an independent holder whose mask comes
 * from Filter.copy.
 */
package com.bravotec.paplib.model;

import com.bravotec.paplib.filter.Filter;

/**
 * The part of the picture an effect applies to: a mask (area, white where the effect shows), whether
 * it is taken the other way round (negative), and how the effect is blended through it.
 */
public class AreaOfEffect {
    /** The mask; null when the effect applies everywhere. */
    public Filter area = null;
    public boolean negative = false;
    public Model.BlendMode blendMode = Model.BlendMode.NORMAL;

    /**
     * A copy whose mask is a copy too, so that later changes to this area leave it as it was.
     */
    public AreaOfEffect copy() {
        AreaOfEffect copy = new AreaOfEffect();
        copy.area = area == null ? null : area.copy();
        copy.negative = negative;
        copy.blendMode = blendMode;
        return copy;
    }
}
