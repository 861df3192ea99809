package com.bravotec.paplib.effect;

import android.view.View;

import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.FilterRef;
import com.bravotec.paplib.model.Model;

/**
 * An effect built on one fixed filter instance, reused on every apply.
 */
public class DefaultEffectType extends EffectType {
    public Filter filter;
    /**
     * The filter the type puts on the picture: the one it is made with, until config points it at
     * another.
     */
    public FilterRef filterRef = new FilterRef();
    /** Whether the type is applied and not cancelled since. */
    protected boolean applied = false;

    public DefaultEffectType(String name, Filter filter, View... views) {
        super(name, views);
        this.filter = filter;
        filterRef.setRef(filter);
    }

    /**
     * Sets the type's filter up before it goes on the picture; reset on the first apply after the
     * type was chosen (not on applying it again while it is the current type).
     */
    public void config(boolean reset) {
    }

    public void apply(final Model m, int which) {
        config(!applied);
        applied = true;
        // Effect slot 0 uses PRIORITY_0 and every other slot uses PRIORITY_1. The source is set
        // before the base apply so its actions see the new filter.
        m.resultFilter.setArg("source", m.getFilterWithAreaOfEffect(getFilter()), which==0? Filter.PRIORITY_0: Filter.PRIORITY_1);
        super.apply(m, which);
    }

    public void cancel() {
        applied = false;
        super.cancel();
    }

    public DefaultEffectType applyAction(Runnable action) {
        applyActions.add(action);
        return this;
    }

    public DefaultEffectType cancelAction(Runnable action) {
        cancelActions.add(action);
        return this;
    }

    public Filter getFilter() {
        return filterRef.getRef();
    }
}
