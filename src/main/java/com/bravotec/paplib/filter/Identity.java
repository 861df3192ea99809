/*
 * Pass-through node: preEval and eval hand back the SOURCE argument's own PreValue and Value,
 * untouched.
 */
package com.bravotec.paplib.filter;

import com.bravotec.paplib.engine.Task;

import java.util.HashMap;

/**
 * Passes its SOURCE through unchanged. Used as a fixed node of the model's graph whose source can
 * be swapped without touching the filters above it.
 */
public class Identity extends Filter {

    public Identity() {
    }

    public Identity(Filter source) {
        setArg(SOURCE, source);
    }

    @Override
    public String getName() {
        return "identity";
    }

    @Override
    public Filter copy() {
        Identity copy = new Identity();
        copyChildren(copy);
        return copy;
    }

    @Override
    public PreValue preEval(HashMap<String, PreValue> args, EvalContext context) {
        // args may be null here; with no source the filter still pre-evaluates, as an empty
        // PreValue of the generic Object type.
        PreValue source = args == null ? null : args.get(SOURCE);
        if (source != null) {
            return source;
        }
        return new PreValue(null, null, new com.bravotec.paplib.filter.type.Object(), 0.0);
    }

    @Override
    public Value eval(Task task, HashMap<String, Value> args, String sha1, EvalContext context) throws EvalException {
        // At evaluation time a missing source is an error, reported as an incorrect SOURCE
        // argument.
        Value source = args.get(SOURCE);
        if (source == null) {
            throw new IncorrectArgumentException(SOURCE, null);
        }
        return source;
    }
}
