/*
 * Placeholder filter printed as "?". Its pre-evaluation yields a PreValue with a null value and
 * hash and an Object type, and eval returns null instead of a Value.
 */
package com.bravotec.paplib.filter;

import com.bravotec.paplib.engine.Task;

import java.util.HashMap;

public class Variable extends Filter {
    public Filter copy() {
        return new Variable();
    }

    public String getName() {
        return "?";
    }

    public boolean isVariable() {
        return true;
    }

    public PreValue preEval(HashMap<String, PreValue> args, EvalContext __ctx) {
        return new PreValue(null, null, new com.bravotec.paplib.filter.type.Object(), 0.0);
    }

    public Value eval(Task task, HashMap<String, Value> args, String sha1, EvalContext __ctx) {
        return null;
    }

    public String out() {
        return "\"?\"";
    }

    public String outShort() {
        return "\"?\"";
    }
}
