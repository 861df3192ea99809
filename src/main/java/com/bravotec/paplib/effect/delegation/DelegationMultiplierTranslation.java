package com.bravotec.paplib.effect.delegation;

import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.ui.FragmentMain;

/*
    Translation where the multiplier for the effects translation sensitivity is controlled by a separate field
    typically used for Offset filter
 */
public class DelegationMultiplierTranslation extends EffectType.Delegation {
    float translateXMultiplier = 2;
    float translateYMultiplier = 2;
	String fieldX1, fieldY1;

    public DelegationMultiplierTranslation(String fieldX1, String fieldY1, boolean invert)
    {
        super(null, invert, null);
        this.fieldX1 = fieldX1;
        this.fieldY1 = fieldY1;
    }

	public DelegationMultiplierTranslation(String fieldX1, String fieldY1, boolean invert, String translationScalingField)
	{
		super(null, invert, translationScalingField);
		this.fieldX1 = fieldX1;
		this.fieldY1 = fieldY1;
	}

	public DelegationMultiplierTranslation setTranslationMultipliers(float translateMultiplier)
	{
		this.translateXMultiplier = translateMultiplier;
		this.translateYMultiplier = translateMultiplier;
		return this;
	}

	public DelegationMultiplierTranslation setTranslationMultipliers(float translateXMultiplier, float translateYMultiplier)
	{
		this.translateXMultiplier = translateXMultiplier;
		this.translateYMultiplier = translateYMultiplier;
		return this;
	}

    /**
     * Drags are negated unless invert is set, then scaled by the per-axis multipliers (2 by
     * default) for each delegated filter.
     */
    public void apply(EffectType effectType, FragmentMain.DelegationMode mode, Model model, float startx, float starty, float prevUnitDiffX, float prevUnitDiffY, float diffx, float diffy) {
        float delta[];
        if (invert)
            delta = new float[]{diffx, diffy};
        else
            delta = new float[]{-diffx, -diffy};

        Filter delegationFilters[] = effectType.getDelegationFilters(mode);

        for (Filter filter : delegationFilters)
            applyScalingTranslation(model, filter, delta[0] * translateXMultiplier,  delta[1]  * translateYMultiplier, translationScalingField);
    }

    /**
     * Each axis is handled on its own, so a filter that has only an X or only a Y field still
     * moves along that axis.
     */
    public void applyScalingTranslation(Model model, Filter filter, float tx, float ty, String scalingField)
    {
        // TODO we're doing this all the time (math) -- perhaps better to do directly but perhaps not
        // TODO a way of registering a method that needs recalculating when filter args change?

        Float X1f = filter.getArgAsFloat(fieldX1);
        Float Y1f = filter.getArgAsFloat(fieldY1);

		// check we've been given a field to scale by
		float scalingFactor = 1;
		// With no scaling field the factor stays 1; if the field is named but missing on the
		// filter, it also falls back to 1.
		if (scalingField != null)
			 scalingFactor = filter.getArgAsFloat(scalingField, 1);

		boolean done = false;

		if (X1f != null)
		{
			// Example: X1 0.5, tx 0.1, scaling 2 gives 0.3.
			float X1 = X1f - tx * scalingFactor;
			filter.setArgs(new String[]{fieldX1}, new Filter[]{new Constant(X1)},"SILENT");
			done = true;
		}

		if (Y1f != null)
		{
			float Y1 = Y1f - ty * scalingFactor;
			filter.setArgs(new String[]{fieldY1}, new Filter[]{new Constant(Y1)},"SILENT");
			done = true;
		}

        // Validation and change notification run only when at least one field was written, and
        // they run once even if both were.
        if (done)
        {
            model.mEvaluator.validateArgs(model, filter, model.settings.maxOutputPixelCount);
            filter.fireChange(Filter.PRIORITY_0);
        }
    }
}
