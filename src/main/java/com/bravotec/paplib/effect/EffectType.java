package com.bravotec.paplib.effect;

import android.view.View;

import com.bravotec.paplib.effect.delegation.DelegationMultiplierTranslation;
import com.bravotec.paplib.effect.delegation.DelegationTranslationWithRotation;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.PictureReferential;
import com.bravotec.paplib.ui.FragmentMain;
import com.bravotec.paplib.ui.PapActivity;
import com.bravotec.paplib.ui.util.FunctionalViewGroup;
import com.bravotec.util.Collections;
import com.bravotec.util.Function1;
import com.bravotec.util.TypedFunction1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Base class for effects: gives the effect's filter, the buttons and functional view groups it
 * uses, the buttons it shows as checked, and the translation/scaling delegations applied to its
 * filter fields.
 */
public abstract class EffectType {
    public static final String TAG = EffectType.class.toString();

    /**
     * Returned by toString, so it is also what lists of effect types display.
     */
    public String name;

    /**
     * Only the modes present here override the default single main filter; see
     * getDelegationFilters.
     */
    public HashMap<FragmentMain.DelegationMode,Filter[]> delegationFilters = new HashMap<FragmentMain.DelegationMode,Filter[]>();

    public ArrayList<String> functionalViewGroups = new ArrayList<String>();

    public ArrayList<View> visibleButtons;

    public HashSet<View> checkedButtons = new HashSet<View>();
    public HashSet<String> checkedButtonsByName = new HashSet<String>();

    /**
     * Keys are either a DelegationMode or the string "default".
     */
    public HashMap<Object,Delegation> translations = new HashMap<Object, Delegation>();
    public HashMap<Object,Delegation> scalings = new HashMap<Object, Delegation>();
    public ArrayList<Runnable> applyActions = new ArrayList<Runnable>();
    public ArrayList<Runnable> cancelActions = new ArrayList<Runnable>();
    // May be altered later:
    public PictureReferential pictureReferential = PictureReferential.MAX_WIDTH_HEIGHT;
    public boolean isPro = false;

    /**
     * Creates an instance with only a name.
     * @param name display name
     */
    public EffectType(String name) {
        this.name = name;
    }

    /**
     * Creates a type that uses the given buttons.
     */
    public EffectType(String name, View... visibleButtons) {
        this.name = name;
        // Stored in a new list built from the array.
        this.visibleButtons = Collections.arrayList(visibleButtons);
    }

    /**
     * Creates a type that uses the functional view groups with the given names.
     */
    public EffectType(String name, String... fvgName) {
        this.name = name;
        // Replaces the empty list made by the field initialiser.
        functionalViewGroups = Collections.arrayList(fvgName);
    }

    /**
     * Same as above, taking a list of functional view group names.
     */
    public EffectType(String name, ArrayList<String> functionalViewGroups) {
        this.name = name;
        this.functionalViewGroups = Collections.arrayList(functionalViewGroups);
    }

    /**
     * Creates a type that uses the given buttons and the functional view groups with the given
     * names.
     */
    public EffectType(String name, View[] visibleButtons, String... fvgName) {
        this.name = name;
        this.visibleButtons = Collections.arrayList(visibleButtons);
        functionalViewGroups = Collections.arrayList(fvgName);
    }

    /**
     * Does this effect type use the supplied view?
     */
    public boolean uses(FragmentMain fragmentMain, View view) {
        // visibleButtons stays null unless a constructor taking views set it, hence the null
        // check; functionalViewGroups is initialised to an empty list but is public and could be
        // reassigned.
        if (visibleButtons != null && visibleButtons.contains(view))
            return true;
        if (functionalViewGroups != null) {
            for (String fvgName: functionalViewGroups) {
                // Group names with no registered group in fragmentMain are skipped instead of
                // failing.
                FunctionalViewGroup fvg = fragmentMain.functionalViewGroups.get(fvgName);
                // Compared by identity: only the group's activation button counts, not other views
                // inside the group.
                if (fvg != null && view == fvg.getActivationButton())
                    return true;
            }
        }
        return false;
    }

    /**
     * Is the given view, or its name, flagged as "checked" for this effect?
     */
    public boolean hasChecked(FragmentMain fragmentMain, View view) {
        // A view matches either by identity or by the name fragmentMain gives it. Views with no
        // registered name can only match through checkedButtons.
        String viewName = fragmentMain.viewNames.get(view);
        // && binds tighter than ||, so the name check runs only when the view has a name.
        return checkedButtons.contains(view)
            || viewName != null && checkedButtonsByName.contains(viewName);
    }

    public abstract Filter getFilter();

    /**
     * Get the filter used to compute the preview picture; the main filter by default.
     */
    public Filter getPreviewFilter() {
        // Subclasses may override this to preview with a cheaper or different filter than the one
        // finalized.
        return getFilter();
    }

    /**
     * Get the finalized filter; the main filter by default.
     */
    public Filter getFinalizedFilter() {
        return getFilter();
    }

    /**
     * Update on screen any value relative to this filter.
     */
    public void update() {
        // Default implementation: nothing to do for general types.
    }

    /**
     * Compute a preview bitmap for this effect through the activity, using the preview filter.
     * @param activity the activity computing the bitmap
     * @param width the needed width
     * @param height the needed height
     * @param c the function handed to the activity along with the request
     */
    public void computePreviewBitmap(PapActivity activity, int width, int height, Function1 c) {
        // The preview filter is taken at call time, so changes made to the effect before this call
        // are included.
        activity.computePreviewBitmap(getPreviewFilter(), width, height, c);
    }

    /**
     * Add a list of views that should be "checked" when this filter is enabled.
     * @return this
     */
    public EffectType addChecked(View... views) {
        for (View view: views)
            checkedButtons.add(view);
        return this;
    }

    /**
     * Add a list of view names that should be "checked" when this filter is enabled.
     * @return this
     */
    public EffectType addChecked(String... names) {
        for (String name: names)
            checkedButtonsByName.add(name);
        return this;
    }

    /**
     * Add a translation on the first two fields and a scaling on the third.
     * @return this
     */
    public EffectType addTranslationAndScaling(String xField, String yField, String scaleField) {
        // Every translation/scaling adder replaces any earlier entry for the same key, so the last
        // call for a mode or for "default" wins.
        addTranslation(xField, yField);
        // Wraps the scale field in an array so the scaling has exactly one field.
        return addScaling(new String[]{scaleField});
    }

    /**
     * Same as above, for the given delegation mode.
     * @return this
     */
    public EffectType addTranslationAndScaling(FragmentMain.DelegationMode mode, String xField, String yField, String scaleField) {
        addTranslation(mode, xField, yField);
        return addScaling(mode, new String[]{scaleField});
    }

    /**
     * Same as above, choosing whether translation and scaling are inverted.
     * @return this
     */
    public EffectType addTranslationAndScaling(FragmentMain.DelegationMode mode, String xField, String yField, String scaleField, boolean invertTranslation, boolean invertScaling) {
        addTranslation(mode, xField, yField, invertTranslation);
        return addScaling(mode, new String[]{scaleField}, invertScaling);
    }

    /**
     * Same as addTranslationAndScaling, but the translation is scaled by the scaling field.
     * @return this
     */
    public EffectType addScaledTranslationAndScaling(String xField, String yField, String scaleField) {
        // The translation is scaled by the same field that the scaling drives, so the picture
        // moves proportionally to its current zoom.
        addTranslation(xField, yField, false, scaleField);
        return addScaling(new String[]{scaleField});
    }

    /**
     * Same as above, for the given delegation mode.
     * @return this
     */
    public EffectType addScaledTranslationAndScaling(FragmentMain.DelegationMode mode, String xField, String yField, String scaleField) {
        addTranslation(mode, xField, yField, false, scaleField);
        return addScaling(mode, new String[]{scaleField});
    }

    /**
     * Same as above, choosing whether translation and scaling are inverted.
     * @return this
     */
    public EffectType addScaledTranslationAndScaling(FragmentMain.DelegationMode mode, String xField, String yField, String scaleField, boolean invertTranslation, boolean invertScaling) {
        addTranslation(mode, xField, yField, invertTranslation, scaleField);
        return addScaling(mode, new String[]{scaleField}, invertScaling);
    }

    /**
     * Same as above, but with a DelegationTranslationWithRotation doubling the translation.
     * @return this
     */
    public EffectType addScaled2xTranslationAndScaling(FragmentMain.DelegationMode mode, String xField, String yField, String scaleField, boolean invertTranslation, boolean invertScaling) {
        add2xTranslation(mode, xField, yField, invertTranslation, scaleField);
        return addScaling(mode, new String[]{scaleField}, invertScaling);
    }

    /**
     * Doubled translation that is not scaled by the scaling field, plus a scaling.
     * @return this
     */
    public EffectType addScaled2xTranslationAndNonProportionalScaling(FragmentMain.DelegationMode mode, String xField, String yField, String scaleField, boolean invertTranslation, boolean invertScaling) {
        // Unlike addScaled2xTranslationAndScaling, no scaling field is passed to the translation,
        // so the doubled movement does not follow the zoom. The scaleField only feeds the
        // scaling.
        add2xTranslation(mode, xField, yField, invertTranslation);
        return addScaling(mode, new String[]{scaleField}, invertScaling);
    }

    /**
     * Same as above.
     * @return this
     */
    public EffectType add2xTranslationAndScaling(FragmentMain.DelegationMode mode, String xField, String yField, String scaleField, boolean invertTranslation, boolean invertScaling) {
        // Same body as addScaled2xTranslationAndNonProportionalScaling.
        add2xTranslation(mode, xField, yField, invertTranslation);
        return addScaling(mode, new String[]{scaleField}, invertScaling);
    }

    /**
     * Set the given translation as translation to apply for this effect.
     * @return this
     */
    public EffectType addTranslation(Delegation d) {
        translations.put("default",d);
        return this;
    }

    public EffectType addTranslation(String field1, String field2) {
        translations.put("default", new Delegation(new String[]{field1, field2}));
        return this;
    }

    /**
     * Translation to double the picture movement.
     * @return this
     */
    public EffectType add2xTranslation(String field1, String field2) {
        // Multipliers of 2 on both axes: a drag of 10 pixels moves the field by the equivalent of
        // 20.
        translations.put("default", new DelegationTranslationWithRotation(field1, field2, false).setTranslationMultipliers(2.f,2.f));
        return this;
    }

    /**
     * Same as above, also choosing whether the translation is inverted.
     * @return this
     */
    public EffectType addTranslation(String field1, String field2, boolean invert) {
        translations.put("default", new Delegation(new String[]{field1, field2}, invert));
        return this;
    }

    /**
     * Same as above, with a field scaling the translation.
     * @return this
     */
    public EffectType addTranslation(String field1, String field2, boolean invert, String scalingField) {
        translations.put("default", new Delegation(new String[]{field1, field2}, invert, scalingField));
        return this;
    }

    /**
     * Same as addTranslation above, but associated to the given delegation mode.
     * @return this
     */
    public EffectType addTranslation(FragmentMain.DelegationMode mode, Delegation d) {
        translations.put(mode,d);
        return this;
    }

    public EffectType addTranslation(FragmentMain.DelegationMode mode, String field1, String field2) {
        translations.put(mode, new Delegation(new String[]{field1, field2}));
        return this;
    }

    public EffectType addTranslation(FragmentMain.DelegationMode mode, String field1, String field2, boolean invert) {
        translations.put(mode, new Delegation(new String[]{field1, field2}, invert));
        return this;
    }

    public EffectType add2xTranslation(FragmentMain.DelegationMode mode, String field1, String field2, boolean invert) {
        translations.put(mode, new DelegationTranslationWithRotation(field1, field2, invert).setTranslationMultipliers(2.f,2.f));
        return this;
    }

    /**
     * Uses the same multiplier m on both axes.
     */
    public EffectType addTranslationWithMultiplier(FragmentMain.DelegationMode mode, String field1, String field2, boolean invert, float m) {
        translations.put(mode, new DelegationTranslationWithRotation(field1, field2, invert).setTranslationMultipliers(m, m));
        return this;
    }

    public EffectType add2xTranslation(String field1, String field2, boolean invert) {
        translations.put("default", new DelegationTranslationWithRotation(field1, field2, invert).setTranslationMultipliers(2.f,2.f));
        return this;
    }

    public EffectType addTranslation(FragmentMain.DelegationMode mode, String field1, String field2, boolean invert, String scalingField) {
        translations.put(mode, new Delegation(new String[]{field1, field2}, invert, scalingField));
        return this;
    }

    public EffectType add2xTranslation(String field1, String field2, boolean invert, String scalingField) {
        translations.put("default", new DelegationTranslationWithRotation(field1, field2, invert, scalingField).setTranslationMultipliers(2.f,2.f));
        return this;
    }

    public EffectType add2xTranslation(FragmentMain.DelegationMode mode, String field1, String field2) {
        translations.put(mode, new DelegationTranslationWithRotation(field1, field2, false).setTranslationMultipliers(2.f,2.f));
        return this;
    }

    public EffectType add2xTranslation(FragmentMain.DelegationMode mode, String field1, String field2, boolean invert, String scalingField) {
        translations.put(mode, new DelegationTranslationWithRotation(field1, field2, invert, scalingField).setTranslationMultipliers(2.f,2.f));
        return this;
    }

    public EffectType addXTranslation(FragmentMain.DelegationMode mode, String field1, String field2, boolean invert, String scalingField, float multiplier) {
        // Unlike the other multiplier setters, this one takes a single value.
        translations.put(mode, new DelegationMultiplierTranslation(field1, field2, invert, scalingField).setTranslationMultipliers(multiplier));
        return this;
    }

    public EffectType addTranslation(FragmentMain.DelegationMode mode, String field1, String field2, boolean invert, String scalingField, String tField) {
        // tField is passed to DelegationTranslationWithRotation with no multiplier set.
        translations.put(mode, new DelegationTranslationWithRotation(field1, field2, invert, scalingField, tField));
        return this;
    }
    public EffectType add2xTranslation(FragmentMain.DelegationMode mode, String field1, String field2, boolean invert, String scalingField, String tField) {
        translations.put(mode, new DelegationTranslationWithRotation(field1, field2, invert, scalingField, tField).setTranslationMultipliers(2.f,2.f));
        return this;
    }

    /**
     * Sets the given Delegation as scaling for this effect.
     * @return this
     */
    public EffectType addScaling(Delegation d) {
        scalings.put("default", d);
        return this;
    }

    public EffectType addScaling(String[] scaleFields) {
        scalings.put("default", new Delegation(scaleFields));
        return this;
    }

    public EffectType addScaling(String scaleField) {
        scalings.put("default", new Delegation(new String[]{scaleField}));
        return this;
    }

    public EffectType addScaling(String scaleField, boolean invert) {
        scalings.put("default", new Delegation(new String[]{scaleField}, invert));
        return this;
    }

    public EffectType addScaling(String[] scaleFields, boolean invert) {
        scalings.put("default", new Delegation(scaleFields, invert));
        return this;
    }

    /**
     * Same as addScaling above, but with a mode.
     * @return this
     */
    public EffectType addScaling(FragmentMain.DelegationMode mode, Delegation d) {
        scalings.put(mode, d);
        return this;
    }

    public EffectType addScaling(FragmentMain.DelegationMode mode, String[] scaleFields) {
        scalings.put(mode, new Delegation(scaleFields));
        return this;
    }

    public EffectType addScaling(FragmentMain.DelegationMode mode, String scaleField) {
        scalings.put(mode, new Delegation(new String[]{scaleField}));
        return this;
    }

    public EffectType addScaling(FragmentMain.DelegationMode mode, String scaleField, boolean invert) {
        scalings.put(mode, new Delegation(new String[]{scaleField}, invert));
        return this;
    }

    public EffectType addScaling(FragmentMain.DelegationMode mode, String[] scaleFields, boolean invert) {
        scalings.put(mode, new Delegation(scaleFields, invert));
        return this;
    }

    /**
     * The function picks the filter that the delegation acts on, derived from the main filter,
     * instead of the per-mode filter list.
     */
    public EffectType addScaling(FragmentMain.DelegationMode mode, TypedFunction1<Filter, Filter> delegationFilterFunction, String scaleField, boolean invert) {
        scalings.put(mode, new Delegation(delegationFilterFunction, new String[]{scaleField}, invert));
        return this;
    }

    public EffectType addScaling(FragmentMain.DelegationMode mode, TypedFunction1<Filter, Filter> delegationFilterFunction, String[] scaleFields, boolean invert) {
        scalings.put(mode, new Delegation(delegationFilterFunction, scaleFields, invert));
        return this;
    }

    /**
     * Add manipulator settings to an EffectType
     * @return this
     */
    public EffectType addManipulator(String name, String prop_name1, String prop_name2, String prop_name3) {
        // Do nothing in generic case
        return this;
    }

    /**
     * The varargs array is stored as given, not copied.
     */
    public EffectType setDelegationFilters(FragmentMain.DelegationMode mode, Filter... filters) {
        delegationFilters.put(mode, filters);
        return this;
    }

    /**
     * Only sets the flag; nothing in this class reads it.
     */
    public EffectType setPro() {
        isPro = true;
        return this;
    }

    public Filter[] getDelegationFilters(FragmentMain.DelegationMode mode) {
        // containsKey is used rather than a null check, so an explicit mapping to a null array is
        // returned as null. Without a mapping a new one-element array holding getFilter() is built
        // on each call.
        if (delegationFilters.containsKey(mode))
            return delegationFilters.get(mode);
        else
            // Default: only the main filter
            return new Filter[] { getFilter() };
    }

    /**
     * Get the fields listed in the translation corresponding to the given delegation mode.
     */
    public String[] getTranslationFields(FragmentMain.DelegationMode mode) {
        // Returns null when neither the mode nor "default" has a translation; callers must handle
        // that.
        Delegation t = translations.get(mode);
        if (t == null)
            t = translations.get("default");
        return t == null ? null : t.fields;
    }

    /**
     * Get the (dx,dy) translation for the given mode, negated unless the delegation is inverted,
     * or null if no translation is set.
     */
    public float[] getTranslation(FragmentMain.DelegationMode mode, float initialTouchX, float initialTouchY, float newTouchX, float newTouchY, float dx, float dy) {
        // Lookup order is the exact mode first, then the "default" entry. The map key is Object so
        // that mode enums and the "default" string can share one map; a mode entry always shadows
        // the default one.
        Delegation t = translations.get(mode);
        if (t == null)
            t = translations.get("default");
        // Returns a fresh array each call, so callers may modify it. The sign rule matches
        // Delegation.apply: a delta (3, 5) yields (-3, -5) unless inverted. Only the invert flag
        // is used here; multipliers or scaling fields of subclasses are not reflected.
        return t == null ? null : (t.invert ? new float[] { dx, dy } : new float[] { -dx, -dy });
    }

    public String getTranslationScalingField(FragmentMain.DelegationMode mode) {
        Delegation t = translations.get(mode);
        if (t == null)
            t = translations.get("default");
        return t == null ? null : t.translationScalingField;
    }

    /**
     * Get the scale for the given delegation mode, inverted if the scaling is inverted, or 0 if
     * no scaling is set.
     */
    public float getScaling(FragmentMain.DelegationMode mode, float scale) {
        // Same mode-then-"default" fallback as for translations; scalings and translations are
        // looked up independently, so a mode may have one without the other.
        Delegation s = scalings.get(mode);
        if (s == null)
            s = scalings.get("default");
        // Zero means "no scaling set", not "scale to nothing", and callers have to treat it that
        // way. With invert a scale of 2 becomes 0.5, and a scale of 0 gives infinity by float
        // division.
        if (s == null)
            scale = 0.f;
        else
            scale = (s.invert ? 1.f/scale : scale);
        return scale;
    }

    /**
     * Get the field list of the scaling corresponding to the given delegation mode.
     */
    public String[] getScalingFields(FragmentMain.DelegationMode mode) {
        Delegation s = scalings.get(mode);
        if (s == null)
            s = scalings.get("default");
        return s == null ? null : s.fields;
    }

    /**
     * Applies the translation delegation of the given mode to the model.
     */
    public void applyDelegation(FragmentMain.DelegationMode mode, Model model, float initialTouchX, float initialTouchY, float newTouchX, float newTouchY, float dx, float dy) {
        Delegation t = translations.get(mode);
        if (t == null)
            t = translations.get("default");
        if (t != null) {
            t.apply(this, mode, model, initialTouchX, initialTouchY, newTouchX, newTouchY, dx, dy);
        }
    }

    /**
     * Sets this effect's picture referential on the model and runs the apply actions.
     */
    public void apply(Model model, int effecting_or_manipulating) {
        // The referential is set before the apply actions run, so those actions see the model
        // already in this effect's referential. The effecting_or_manipulating argument is not used
        // here.
        model.setPictureReferential(pictureReferential);
        // Actions run in the order they were added.
        for (Runnable action: applyActions)
            action.run();
    }

    /**
     * Runs the cancel actions.
     */
    public void cancel() {
        for (Runnable action: cancelActions)
            action.run();
    }

    /**
     * Returns the index of the given functional view group name, or -1 if not found.
     */
    public int getFunctionalViewGroupIndex(String key) {
        // Relies on the list order kept by the constructors and addFunctionalViewGroup; with
        // duplicates the first index is returned.
        return functionalViewGroups.indexOf(key);
    }

    /**
     * Sets the picture referential that apply() sets on the model.
     */
    public EffectType setPictureReferential(PictureReferential ref) {
        pictureReferential = ref;
        return this;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Add a functional view group name to this effect.
     * @return this
     */
    public EffectType addFunctionalViewGroup(String groupBaseName) {
        // Throws if functionalViewGroups was reassigned to null, since only the constructors
        // initialise it.
        functionalViewGroups.add(groupBaseName);
        return this;
    }

    public static class Delegation {
        /**
         * Filter field names driven by a translation or scaling. Invert flips the direction
         * of the translation, or inverts the scale.
         */
        public String[] fields;
        public boolean invert = false;
        /** When set, the translation is scaled by this field. **/
        public String translationScalingField = null;
        public TypedFunction1<Filter,Filter> delegateFilter = null;

        /**
         * The field array is kept as given, not copied; later changes to the array affect this
         * delegation.
         */
        public Delegation(String[] fields) {
            this.fields = fields;
        }

        public Delegation(String[] fields, boolean invert) {
            this.fields = fields;
            this.invert = invert;
        }

        public Delegation(String[] fields, boolean invert, String translationScalingField) {
            this.fields = fields;
            this.invert = invert;
            this.translationScalingField = translationScalingField;
        }

        public Delegation(TypedFunction1<Filter, Filter> delegationFilterFunction, String[] fields) {
            delegateFilter = delegationFilterFunction;
            this.fields = fields;
        }

        public Delegation(TypedFunction1<Filter, Filter> delegationFilterFunction, String[] fields, boolean invert) {
            delegateFilter = delegationFilterFunction;
            this.fields = fields;
            this.invert = invert;
        }

        public Delegation(TypedFunction1<Filter, Filter> delegationFilterFunction, String[] fields, boolean invert, String translationScalingField) {
            delegateFilter = delegationFilterFunction;
            this.fields = fields;
            this.invert = invert;
            this.translationScalingField = translationScalingField;
        }


        public void apply(EffectType parent, FragmentMain.DelegationMode mode, Model model, float initialTouchX, float initialTouchY, float newTouchX, float newTouchY, float dx, float dy) {
            // Without invert the drag delta is negated, so a finger drag of (+10, -4) becomes
            // (-10, +4) on the fields; with invert the delta passes through unchanged.
            // getTranslation applies the same rule, so the two must be changed together.
            float[] t = invert
                    ? new float[]{dx, dy}
                    : new float[]{-dx, -dy};

            // A delegateFilter takes precedence over the parent's delegation filters: it derives
            // one filter from the parent's main filter, and the per-mode filter list is not
            // consulted at all.
            if (delegateFilter != null) {
                Filter f = delegateFilter.eval(parent.getFilter());
                // fields[0] and fields[1] are read unconditionally, so every translation
                // Delegation needs at least two field names; a scaling-only Delegation with a
                // single field would fail here if used as a translation.
                if (translationScalingField == null)
                    model.applyTranslation(f, t[0], t[1], fields[0], fields[1]);
                else
                    model.applyScalingTranslation(f, t[0], t[1], fields[0], fields[1], translationScalingField);
            }
            else {
                // Applied to every delegation filter of the parent for this mode
                for (Filter filter : parent.getDelegationFilters(mode)) {
                    if (translationScalingField == null)
                        model.applyTranslation(filter, t[0], t[1], fields[0], fields[1]);
                    else
                        model.applyScalingTranslation(filter, t[0], t[1], fields[0], fields[1], translationScalingField);
                }
            }
        }
    }
}
