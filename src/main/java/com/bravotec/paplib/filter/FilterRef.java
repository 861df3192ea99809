/*
 * Delegating filter: arg access, preEval and eval all forward to the filter held in ref. setRef
 * moves the handle, shifting the listener registration from the old filter to the new one and
 * firing a change. Since computeSHA1 takes the referenced filter's SHA1, the handle and its target
 * share one cache key.
 */
package com.bravotec.paplib.filter;

import com.bravotec.paplib.engine.Task;

import java.util.HashMap;

/**
 * A named handle on whichever filter currently plays a role in the model (the filter whose
 * "iteration", "flip", "frame"... a selector drives). Reading and setting args goes to the
 * referenced filter, and changes of that filter are passed on to the handle's own listeners, which
 * stay subscribed when the reference moves to another filter.
 */
public class FilterRef extends Filter {

    protected Filter ref = null;

    public FilterRef() {
    }

    /**
     * Accepts null; the handle then reports no args, and its SHA1 comes from the name "ref".
     */
    public synchronized void setRef(Filter filter) {
        if (ref != null) {
            ref.removeListener(this);
        }
        ref = filter;
        if (ref != null) {
            ref.addListener(this);
        }
        // The change fires even when the same filter is set again, so listeners hear of every
        // setRef call.
        fireChange(null);
    }

    public Filter getRef() {
        return ref;
    }

    @Override
    public String getName() {
        return "ref";
    }

    @Override
    public Filter copy() {
        FilterRef copy = new FilterRef();
        // The copy points at the same filter, not at a copy of it, and registers its own listener
        // there.
        copy.setRef(ref);
        return copy;
    }

    @Override
    public int getArgCount() {
        return ref == null ? 0 : ref.getArgCount();
    }

    @Override
    public String getArgName(int i) {
        return ref.getArgName(i);
    }

    @Override
    public Filter getArg(String argName) {
        return ref == null ? null : ref.getArg(argName);
    }

    @Override
    public synchronized void setArg(String argName, Filter filter) {
        ref.setArg(argName, filter);
    }

    @Override
    public synchronized void setArg(String argName, Filter filter, Object changeTag) {
        ref.setArg(argName, filter, changeTag);
    }

    @Override
    public synchronized void setArgs(String[] argNames, Filter[] filters, Object changeTag) {
        ref.setArgs(argNames, filters, changeTag);
    }

    @Override
    public void removeArg(String argName) {
        ref.removeArg(argName);
    }

    @Override
    public PreValue preEval(HashMap<String, PreValue> args, EvalContext context) {
        return ref.preEval(args, context);
    }

    @Override
    public Value eval(Task task, HashMap<String, Value> args, String sha1, EvalContext context) throws EvalException {
        return ref.eval(task, args, sha1, context);
    }

    @Override
    protected void computeSHA1() {
        // With a ref set, results cached for the referenced filter serve the handle as well.
        SHA1 = ref == null ? Value.getSHA1(getName()) : ref.getSHA1();
    }
}
