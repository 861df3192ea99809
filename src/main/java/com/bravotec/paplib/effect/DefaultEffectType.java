package com.bravotec.paplib.effect;

import android.view.View;

import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.model.Model;

/**
 * An effect built on one fixed filter instance, reused on every apply.
 */
public class DefaultEffectType extends EffectType {
    public Filter filter;

    public DefaultEffectType(String name, Filter filter, View... views) {
        super(name, views);
        this.filter = filter;
    }

    public void apply(final Model m, int which) {
        // Effect slot 0 uses PRIORITY_0 and every other slot uses PRIORITY_1. The source is set
        // before the base apply so its actions see the new filter.
        m.resultFilter.setArg("source", m.getFilterWithAreaOfEffect(filter), which==0? Filter.PRIORITY_0: Filter.PRIORITY_1);
        super.apply(m, which);
    }

    public void cancel() {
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
        return filter;
    }
}
