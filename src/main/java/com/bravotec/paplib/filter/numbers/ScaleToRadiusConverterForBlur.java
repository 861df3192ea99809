/*
 * Derives a blur radius from one scale arg. eval and preEval both take the value of the only arg
 * present and hand it to radius, so the arg's name does not matter. eval tags the result with the
 * signature of its input values. preEval reports the same number as a Float-typed PreValue.
 */
package com.bravotec.paplib.filter.numbers;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.PreValue;
import com.bravotec.paplib.filter.Value;

import java.util.HashMap;

/**
 * Turns the scale of a pattern into the radius of a blur that goes with it. The single argument
 * (its name is free, e.g. "model_scale") is scaled together with the pattern's own scale; as the
 * pattern's scale grows its features get smaller, and so does the radius: radius = 4 / scale,
 * so scale 1 gives radius 4 and scale 2 gives 2.
 */
public class ScaleToRadiusConverterForBlur extends Filter {

    /** Blur radius at scale 1. */
    public static final float RADIUS_AT_SCALE_1 = 4f;

    public ScaleToRadiusConverterForBlur() {
        super();
    }

    /**
     * The scale argument starts at 1, so that scaling gestures can multiply it.
     */
    public static ScaleToRadiusConverterForBlur create(String argName) {
        ScaleToRadiusConverterForBlur converter = new ScaleToRadiusConverterForBlur();
        // The arg is stored as the float 1, so a fresh converter yields radius 4.
        converter.setArg(argName, 1f);
        return converter;
    }

    @Override
    public Value eval(Task task, HashMap<String, Value> values, String sha1, EvalContext context) throws EvalException {
        String sig = getSignatureFromValues(values);
        // Any arg count other than exactly one passes null, which gives radius 4.
        return Value.createWithSig(radius(values.size() == 1 ? values.values().iterator().next().getValue() : null), sig);
    }

    @Override
    public PreValue preEval(HashMap<String, PreValue> values, EvalContext context) {
        Object scale = values.size() == 1 ? values.values().iterator().next().getValue() : null;
        // Gives the same radius as eval for the same scale.
        return new PreValue(radius(scale), null, com.bravotec.paplib.filter.type.Float.INSTANCE, 0f);
    }

    /**
     * Without a single positive number for the scale, the radius at scale 1.
     */
    protected float radius(Object scale) {
        // Null, non-number, zero and negative scales all give 4. Scale 0.5 gives 8, and scale 8
        // gives 0.5.
        if (scale instanceof Number && ((Number) scale).floatValue() > 0) {
            return RADIUS_AT_SCALE_1 / ((Number) scale).floatValue();
        }
        return RADIUS_AT_SCALE_1;
    }

    @Override
    public Filter copy() {
        ScaleToRadiusConverterForBlur copy = new ScaleToRadiusConverterForBlur();
        copyChildren(copy);
        return copy;
    }

    @Override
    public String getName() {
        return "scale_to_radius_for_blur";
    }
}
