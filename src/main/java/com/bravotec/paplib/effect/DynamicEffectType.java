/*
 * An effect type whose filter is built anew by a generator each time it is applied, instead of
 * being fixed at construction. apply evaluates the generator under the object's lock, stores the
 * result as the current filter, wraps it with the model's area of effect and installs it as the
 * result filter's source. The delegation table maps each DelegationMode to a function that picks,
 * from the current filter, the filters that mode acts on. The setAs... methods fill this table,
 * and modes without an entry fall back to the whole current filter.
 */
package com.bravotec.paplib.effect;

import android.view.View;

import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.Filters;
import com.bravotec.paplib.filter.blur.GaussianBlurTwoPass3;
import com.bravotec.paplib.filter.color.ColorAdjustGL;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.ui.FragmentMain.DelegationMode;
import com.bravotec.util.Collections;
import com.bravotec.util.Generator;
import com.bravotec.util.TypedFunction0;

import java.util.ArrayList;
import java.util.HashMap;

public class DynamicEffectType extends EffectType {
    protected Filter filter;
    /**
     * Per-mode selectors read by getDelegationFilters. Each is evaluated on demand, so it sees
     * whatever filter is current at that moment.
     */
    public HashMap<DelegationMode, TypedFunction0<Filter[]>> delegatedFiltersFn = new HashMap<DelegationMode, TypedFunction0<Filter[]>>();
    public Generator<Filter> filterGenerator;

    public DynamicEffectType(String name, Generator<Filter> filterGenerator) {
        super(name);
        this.filterGenerator = filterGenerator;
    }

    public DynamicEffectType(String name, Generator<Filter> filterGenerator, View... views) {
        super(name, views);
        this.filterGenerator = filterGenerator;
    }

    public DynamicEffectType(String name, Generator<Filter> filterGenerator, String... tags) {
        super(name, tags);
        this.filterGenerator = filterGenerator;
    }

    public DynamicEffectType(String name, Generator<Filter> filterGenerator, ArrayList<String> tags) {
        super(name, tags);
        this.filterGenerator = filterGenerator;
    }

    public DynamicEffectType(String name, Generator<Filter> filterGenerator, View[] views, String... tags) {
        super(name, views, tags);
        this.filterGenerator = filterGenerator;
    }

    /**
     * Registers the eight locus modes, each bound to its own locusN_x, locusN_y and locusN_scale
     * parameters. Modes 1 to 4 use plain translation and scaling, 5 and 6 the scaled variant, and
     * 7 and 8 non-proportional scaling.
     */
    public void addLocusHandling() {
        add2xTranslationAndScaling(DelegationMode.ScaleAndPanLocus1, "locus1_x", "locus1_y", "locus1_scale", false, false);
        add2xTranslationAndScaling(DelegationMode.ScaleAndPanLocus2, "locus2_x", "locus2_y", "locus2_scale", false, false);
        add2xTranslationAndScaling(DelegationMode.ScaleAndPanLocus3, "locus3_x", "locus3_y", "locus3_scale", false, false);
        add2xTranslationAndScaling(DelegationMode.ScaleAndPanLocus4, "locus4_x", "locus4_y", "locus4_scale", false, true);
        addScaled2xTranslationAndScaling(DelegationMode.ScaleAndPanLocus5, "locus5_x", "locus5_y", "locus5_scale", true, true);
        addScaled2xTranslationAndScaling(DelegationMode.ScaleAndPanLocus6, "locus6_x", "locus6_y", "locus6_scale", false, false);
        addScaled2xTranslationAndNonProportionalScaling(DelegationMode.ScaleAndPanLocus7, "locus7_x", "locus7_y", "locus7_scale", true, true);
        addScaled2xTranslationAndNonProportionalScaling(DelegationMode.ScaleAndPanLocus8, "locus8_x", "locus8_y", "locus8_scale", true, true);
    }

    public void apply(final Model m, int which) {
        Filter ff;
        synchronized (this) {
            // Holding the lock keeps getFilter from running its own lazy generation at the same
            // moment and replacing this result.
            ff = filter = filterGenerator.eval();
        }
        Filter f = m.getFilterWithAreaOfEffect(ff);
        // When the area-of-effect wrapper yields null, the method returns before touching the
        // result filter, the refs or super.apply.
        if (f == null) return;
        m.resultFilter.setArg("source", f, which == 0 ? Filter.PRIORITY_0 : Filter.PRIORITY_1);
        m.angleRef.setRef(getFilter());
        m.perspectiveRef.setRef(getFilter());
        super.apply(m, which);
    }

    public DynamicEffectType applyAction(Runnable action) {
        applyActions.add(action);
        return this;
    }

    /**
     * Queues an action that, on each apply, looks up myRefName inside the current filter and
     * points the model's refName ref at it; if the lookup finds nothing, the model ref keeps its
     * old target.
     */
    public DynamicEffectType applySetRefAction(final Model m, final String refName, final String myRefName) {
        applyAction(new Runnable() {
            public void run() {
                Filter f = getFilter().getRef(myRefName);
                if (f != null)
                    m.getRef(refName).setRef(f);
            }
        });
        return this;
    }

    public void cancel() {
        super.cancel();
    }

    public DynamicEffectType cancelAction(Runnable action) {
        cancelActions.add(action);
        return this;
    }

    public Filter[] getDelegationFilters(DelegationMode mode) {
        // Without a registered selector, a mode acts on the current filter alone, which is null
        // before the first apply or getFilter call.
        return delegatedFiltersFn.containsKey(mode)?delegatedFiltersFn.get(mode).eval():new Filter[]{filter};
    }

    public DynamicEffectType setAsDelegatedFilters(final DelegationMode mode, final String... refs) {
        delegatedFiltersFn.put(mode, new TypedFunction0<Filter[]>() {
            @Override
            public Filter[] eval() {
                Filter[] ret = new Filter[refs.length];
                boolean hasNull = false;
                // Example: refs {"a","b"} where only "b" resolves gives a two-slot array with null
                // first. Only in that case is the array passed through Collections.removeNulls;
                // otherwise it is returned as built.
                for (int i=0; i<refs.length; i++) {
                    ret[i] = getFilter().getRef(refs[i]);
                    if (ret[i] == null)
                        hasNull = true;
                }
                if (hasNull) ret = Collections.removeNulls(ret);
                return ret;
            }
        });
        return this;
    }

    public DynamicEffectType setNthSourcesAsDelegatedFilters(final DelegationMode mode, final int... srcs) {
        delegatedFiltersFn.put(mode, new TypedFunction0<Filter[]>() {
            @Override
            public Filter[] eval() {
                Filter[] ret = new Filter[srcs.length];
                boolean hasNull = false;
                for (int i=0; i<srcs.length; i++) {
                    // Sources are taken from the filter field directly, so the selector reflects
                    // the last filter that apply or getFilter stored.
                    ret[i] = Filters.getNthSource(filter, srcs[i]);
                    if (ret[i] == null)
                        hasNull = true;
                }
                if (hasNull) ret = Collections.removeNulls(ret);
                return ret;
            }
        });
        return this;
    }

    public DynamicEffectType setNthSourceThenSourceMaskAsDelegatedFilters(final DelegationMode mode, final int src) {
        delegatedFiltersFn.put(mode, new TypedFunction0<Filter[]>() {
            @Override
            public Filter[] eval() {
                Filter fdel = Filters.getNthSource(filter, src).getArg("source mask");
                return fdel != null ? new Filter[]{ fdel } : new Filter[0];
            }
        });
        return this;
    }

    public DynamicEffectType setAsDelegatedFilters(DelegationMode mode, final Class delegationClass) {
        delegatedFiltersFn.put(mode, new TypedFunction0<Filter[]>() {
            @Override
            public Filter[] eval() {
                Filter fdel = Filters.getSourceOfClass(filter, delegationClass);
                return fdel != null ? new Filter[]{ fdel } : new Filter[0];
            }
        });
        return this;
    }

    public DynamicEffectType setAsDelegatedFilters(DelegationMode mode, TypedFunction0<Filter[]> fn) {
        delegatedFiltersFn.put(mode, fn);
        return this;
    }

    public synchronized Filter getFilter() {
        // Lazily generates a first filter so callers get one before any apply; later apply calls
        // replace it.
        if (filter == null)
            filter = filterGenerator.eval();
        return filter;
    }

    public static Filter makeBlur(Model m, Filter f, float blurRadius) {
        // Chooses GaussianBlurTwoPass3 when the settings turn RenderScript off; otherwise uses a
        // ColorAdjustGL with every adjustment at 0 and only the blur radius set.
        return m.getSettings().noRenderscript()?GaussianBlurTwoPass3.create(f, blurRadius):ColorAdjustGL.create(f, 0, 0, 0, 0, 0,0,0,0, blurRadius);
    }

    public Filter getPreviewFilter() {
        // Evaluates the generator afresh and leaves the filter field alone, so a preview does not
        // change what apply or the delegation selectors use.
        return filterGenerator.eval();
    }
}
