/*
 * Passes a single numeric argument through unchanged, under whatever name it was set. It yields 0f
 * whenever there is not exactly one argument or that argument is not a number.
 */
package com.bravotec.paplib.filter.numbers;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.PreValue;
import com.bravotec.paplib.filter.Value;

import java.util.HashMap;

public class FloatIdentity extends Filter {
    public FloatIdentity() {
        super();
    }

    public static FloatIdentity create(String argName, Filter node) {
        FloatIdentity floatIdentity = new FloatIdentity();
        floatIdentity.setArg(argName, node);
        return floatIdentity;
    }

    @Override
    public Value eval(Task task, HashMap<String, Value> values, String sha1, EvalContext context) throws EvalException {
        String sig = getSignatureFromValues(values);

        if (values.size() != 1) {
            return Value.createWithSig(0f,sig );
        }

        Value value = values.values().iterator().next();
        // Any Number subtype is returned as it is, so an integer input stays an integer rather
        // than being converted to float.
        if (value.getValue() instanceof Number) {
            return Value.createWithSig(value.getValue(), sig);
        }

        return Value.createWithSig( 0f, sig);
    }

    @Override
    public PreValue preEval(HashMap<String, PreValue> values, EvalContext context) {
        if (values.size() != 1) {
            return new PreValue(0f, null, com.bravotec.paplib.filter.type.Float.INSTANCE, 0f);
        }

        PreValue value = values.values().iterator().next();
        if (value.getValue() instanceof Number) {
            // Returns the incoming pre-value object itself rather than a new Float-typed one, so
            // its type and other fields carry through.
            return value;
        }

        return new PreValue( 0f, null, com.bravotec.paplib.filter.type.Float.INSTANCE, 0f);
    }

    @Override
    public Filter copy() {
        FloatIdentity copy = new FloatIdentity();
        copyChildren(copy);
        return copy;
    }

    @Override
    public String getName() {
        return "float_identity";
    }

}
