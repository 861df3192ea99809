/*
 * Clamps one numeric input between two bounds, both in full evaluation and in the pre-evaluation
 * pass. The input may sit under any argument name, but exactly three arguments are expected: the
 * input plus "max" and "min". When the count differs or the input is not a number, the result
 * falls back to the "max" value.
 */
package com.bravotec.paplib.filter.numbers;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.PreValue;
import com.bravotec.paplib.filter.Value;

import java.util.HashMap;

public class BoundedFloat extends Filter {

    public static BoundedFloat create(String argName, Filter node, float max, float min) {
        BoundedFloat boundedFloat = new BoundedFloat();
        boundedFloat.setArg(argName, node);
        boundedFloat.setArg("max", max);
        boundedFloat.setArg("min", min);
        return boundedFloat;
    }

    @Override
    public Value eval(Task task, HashMap<String, Value> values, String sha1, EvalContext context) throws EvalException {
        String sig = getSignatureFromValues(values);

        // The "max" value acts as the lower bound and "min" as the upper one. With defaults 0 and
        // 100, an input of 150 becomes max(0, 150) = 150 and then min(150, 100) = 100, while an
        // input of -5 becomes 0.
        float maxValue = getFloat("max", values, 0);
        float minValue = getFloat("min", values, 100);

        if (values.size() != 3) {
            return Value.createWithSig(maxValue, sig);
        }

        Value number = null;
        // With three keys, exactly one of them is neither "max" nor "min", so the loop ends
        // holding the input.
        for (String k : values.keySet()) {
            if (k.equals("max")|| k.equals("min")) { continue; }
            number = values.get(k);
        }

        if (!(number.getValue() instanceof Number)) {
            return Value.createWithSig(maxValue, sig);
        }

        float sourceValue = Math.max(maxValue, ((Number) number.getValue()).floatValue());
        return Value.createWithSig(Math.min( sourceValue, minValue), sig);
    }

    @Override
    public PreValue preEval(HashMap<String, PreValue> values, EvalContext context) {
        // Applies the same count check, fallback and clamp as eval and returns the result as a
        // Float-typed PreValue.
        float maxValue = getFloatPreValue("max", values, 0);
        float minValue = getFloatPreValue("min", values, 100);

        if (values.size() != 3) {
            return new PreValue(maxValue, null, com.bravotec.paplib.filter.type.Float.INSTANCE, 0);
        }

        PreValue number = null;
        for (String k : values.keySet()) {
            if (k.equals("max")|| k.equals("min")) { continue; }
            number = values.get(k);
        }

        if (!(number.getValue() instanceof Number)) {
            return new PreValue(maxValue, null, com.bravotec.paplib.filter.type.Float.INSTANCE, 0);
        }

        float sourceValue = Math.max(maxValue, ((Number) number.getValue()).floatValue());
        return new PreValue( Math.min( sourceValue, minValue), null,
                com.bravotec.paplib.filter.type.Float.INSTANCE, 0);
    }

    @Override
    public Filter copy() {
        BoundedFloat copy = new BoundedFloat();
        copyChildren(copy);
        return copy;
    }

    @Override
    public String getName() {
        return "bounded_float";
    }
}
