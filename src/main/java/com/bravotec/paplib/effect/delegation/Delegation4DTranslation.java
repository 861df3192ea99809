package com.bravotec.paplib.effect.delegation;

import com.bravotec.paplib.effect.EffectType;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.ui.FragmentMain;

/*
	Map touch drag to given x & y field and arguments for scaling and rotation
 */
public class Delegation4DTranslation extends EffectType.Delegation {
	float translateXMultiplier = 2;
	float translateYMultiplier = 2;
	String fieldX1, fieldX2;
	String fieldY1, fieldY2;
    public String rotation2DField; // angle used to rotate the touch drags in
    public String rotation4DField; // angle used to determine contribution split of x1/x2 versus y1/y2

    float rotationMulFactor, rotationAddFactor;

    public Delegation4DTranslation(String fieldX1, String fieldY1, String fieldX2, String fieldY2, boolean invert,
                                   String translationScalingField, String rotation2DField, String rotation4DField, float rotationMulFactor, float rotationAddFactor)
    {
        super(null, invert, translationScalingField);
        this.fieldX1 = fieldX1;
        this.fieldX2 = fieldX2;
        this.fieldY1 = fieldY1;
        this.fieldY2 = fieldY2;
        this.rotation2DField = rotation2DField;
        this.rotation4DField = rotation4DField;
        this.rotationMulFactor = rotationMulFactor;
        this.rotationAddFactor = rotationAddFactor;
    }

	public Delegation4DTranslation setTranslationMultipliers(float translateXMultiplier, float translateYMultiplier)
	{
		this.translateXMultiplier = translateXMultiplier;
		this.translateYMultiplier = translateYMultiplier;
		return this;
	}

    /**
     * Drags are negated unless invert is set, then scaled by the per-axis multipliers before being
     * applied to every filter the effect delegates to in this mode.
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
        Float X2f = filter.getArgAsFloat(fieldX2);
        Float Y2f = filter.getArgAsFloat(fieldY2);
        float scalingFactor = filter.getArgAsFloat(scalingField, 1);

        // convert the rotation4DField into two floats and then a cos and sin (to use in 4D rotation)
        double rotation4DAngle = filter.getArgAsFloat(rotation4DField, 0) * rotationMulFactor + rotationAddFactor;
        float fourDCos = (float)Math.cos(rotation4DAngle);
        float fourDSin = (float)Math.sin(rotation4DAngle);

        // convert the rotation2DField into a cos and sin which we use to map the from the touchdrag to the effects 2D reference frames
        double rotationAngle = -filter.getArgAsFloat(rotation2DField, 0);
        float cosa = (float)Math.cos(rotationAngle);
        float sina = (float)Math.sin(rotationAngle);
        float ntx = tx * cosa - ty * sina;
        float nty = tx * sina + ty * cosa;
        tx = ntx;
        ty = nty;

        // All four fields must resolve to floats; if any is missing nothing is written and no
        // change is fired.
        if (X1f != null && Y1f != null && X2f != null && Y2f != null)
        {
            float X1 = X1f;
            float Y1 = Y1f;
            float X2 = X2f;
            float Y2 = Y2f;

            // The drag is split between the two coordinate pairs by cos and sin of the 4D angle:
            // at 0 only X1/Y1 move, at pi/2 only X2/Y2 move.
            X1 -= tx * scalingFactor * fourDCos;
            Y1 -= ty * scalingFactor * fourDCos;
            X2 -= tx * scalingFactor * fourDSin;
            Y2 -= ty * scalingFactor * fourDSin;

            // All four values are written in one SILENT call, then validated, and only then is a
            // single change fired.
            filter.setArgs(new String[]{fieldX1, fieldY1, fieldX2, fieldY2}, new Filter[]{new Constant(X1),new Constant(Y1),new Constant(X2),new Constant(Y2)},"SILENT");
            model.mEvaluator.validateArgs(model, filter, model.settings.maxOutputPixelCount);
            // TODO pass up so any registered UI fields can be updated
            filter.fireChange(Filter.PRIORITY_0);
        }
    }
}
