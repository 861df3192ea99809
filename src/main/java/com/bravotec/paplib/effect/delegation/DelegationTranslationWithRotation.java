package com.bravotec.paplib.effect.delegation;

import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.ui.FragmentMain;

// TODO merge this with DelegationMultiplierTranslation -- perhaps ok with NULL fields -- need to check we can do real Rect fields

/*
	Map touch drag to given x & y field and arguments for scaling and rotation
 */
public class DelegationTranslationWithRotation extends EffectType.Delegation {
	float translateXMultiplier = 2;
	float translateYMultiplier = 2;
	String fieldX1, fieldY1;
    public String rotation2DField; // angle used to rotate the touch drags in

    public DelegationTranslationWithRotation(String fieldX1, String fieldY1, boolean invert)
    {
        super(null, invert, null);
        this.fieldX1 = fieldX1;
        this.fieldY1 = fieldY1;
        this.rotation2DField = null;
    }

	public DelegationTranslationWithRotation(String fieldX1, String fieldY1, boolean invert, String translationScalingField)
	{
		super(null, invert, translationScalingField);
		this.fieldX1 = fieldX1;
		this.fieldY1 = fieldY1;
		this.rotation2DField = null;
	}

    public DelegationTranslationWithRotation(String fieldX1, String fieldY1, boolean invert, String translationScalingField, String rotation2DField)
    {
        super(null, invert, translationScalingField);
        this.fieldX1 = fieldX1;
        this.fieldY1 = fieldY1;
        this.rotation2DField = rotation2DField;
    }


	public DelegationTranslationWithRotation setTranslationMultipliers(float translateXMultiplier, float translateYMultiplier)
	{
		this.translateXMultiplier = translateXMultiplier;
		this.translateYMultiplier = translateYMultiplier;
		return this;
	}

    /**
     * Drags are negated unless invert is set, then scaled by the per-axis multipliers for each
     * delegated filter.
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

        // convert the rotation2DField into a cos and sin which we use to map from the touchdrag to the effects 2D reference frames
        double rotationAngle = rotation2DField != null ? -filter.getArgAsFloat(rotation2DField, 0) : 0;
        float cosa = (float)Math.cos(rotationAngle);
        float sina = (float)Math.sin(rotationAngle);
        float ntx = tx * cosa - ty * sina;
        float nty = tx * sina + ty * cosa;
		tx = ntx;
		ty = nty;

        // Both X and Y must be present; unlike the per-axis variant, one missing field means
        // nothing moves.
        if (X1f != null && Y1f != null)
        {
            float X1 = X1f - tx * scalingFactor;
            float Y1 = Y1f - ty * scalingFactor;
            // Both values are written in one SILENT call, then validated, and a change is fired
            // once.
            filter.setArgs(new String[]{fieldX1, fieldY1}, new Filter[]{new Constant(X1),new Constant(Y1)},"SILENT");

            model.mEvaluator.validateArgs(model, filter, model.settings.maxOutputPixelCount);
            filter.fireChange(Filter.PRIORITY_0);
        }
    }
}
