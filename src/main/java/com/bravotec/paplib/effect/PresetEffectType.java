/*
 * Defines a catalogue of preset effect types built on DynamicEffectType. Each static factory
 * returns a PresetEffectType made by one of the constructors. A constructor first passes chosen
 * filter source indices to setNthSourcesAsDelegatedFilters in Window mode. It then attaches the
 * FragmentMain results that cancel delegation and set it to Window, and may also bind translation
 * and scaling parameter names. Factories that need finer control use the index-only constructors
 * and add translation and scaling themselves, with boolean flags and sometimes a scale name passed
 * to the translation call. The digits in most factory names match the source indices passed, such
 * as 0, 1, {0, 1} or {0, 1, 2}.
 */
package com.bravotec.paplib.effect;

import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.ui.FragmentMain;
import com.bravotec.util.Generator;

/**
 * Declares no methods beyond factories and constructors, which configure inherited
 * DynamicEffectType state through calls whose results are chained.
 */
public class PresetEffectType extends DynamicEffectType {
    // For filters with source 0 delegated, a translation pair and a separate mapped_width/mapped_height scale
    public static PresetEffectType make_XY_MAPPED_0(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        // Index 0 is wrapped in an array because, among the constructors here, only the int[] form
        // takes separate width and height names. Translation is bound to "x"/"y" and scaling to
        // the pair "mapped_width"/"mapped_height" instead of a single scale name.
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, new int[]{0}, "x", "y", "mapped_width", "mapped_height");
    }

    // For filter with a source image to map into the effect's view
    public static PresetEffectType make_XYi_MAPPED_0(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        // Starts from the constructor that delegates source 0 without binding any parameter, so
        // translation and scaling can be added with explicit flags.
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        // translate in opposite directions
        presetEffectType.addTranslation(FragmentMain.DelegationMode.Window, "x", "y", true);
        // Both mapped dimensions go to one addScaling call as a single array, with the same true
        // flag as the translation call above.
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"mapped_width", "mapped_height"}, true);
        return presetEffectType;
    }

    // For filters with source 0 delegated and a scale/translation pair
    public static PresetEffectType make_XY_SCALE_0(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        // Differs from make_XY_SIZE_0 only in the scaling name "scale". The int constructor binds
        // all three names in one addTranslationAndScaling call after delegation and the actions
        // are set up.
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, 0, "x", "y", "scale");
    }

    // For filter with a source image to map into the effect's view
    public static PresetEffectType make_XYi_MAPPED_0_MODELALT(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        // Builds the same configuration as make_XYi_MAPPED_0: source 0, translation on "x"/"y" and
        // scaling on the mapped width/height pair, both with true flags.
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        // translate in opposite directions
        presetEffectType.addTranslation(FragmentMain.DelegationMode.Window, "x", "y", true);
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"mapped_width", "mapped_height"}, true);
        return presetEffectType;
    }

    // For filters with source 0 delegated and a scale/translation pair
    public static PresetEffectType make_XY_SCALE_0_MODELALT(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        // Uses add2xTranslation rather than addTranslation for the model coordinates, with the
        // flag false and no scale name, unlike make_XY_SCALE_0_INVMODELALT.
        presetEffectType.add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", false);
        // the views uses the model scale
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"model_scale"}, false);
        return presetEffectType;
    }

    /**
     * Differs from make_XY_SCALE_0_MODELALT only in passing true to both calls and in giving
     * "model_scale" as the extra argument of the translation call.
     */
    public static PresetEffectType make_XY_SCALE_0_INVMODELALT(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        // translation are linked to the model scale
        presetEffectType.add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", true, "model_scale");
        // the views uses the model scale
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"model_scale"}, true);
        return presetEffectType;
    }

    /**
     * Binds translation to "offset_x"/"offset_y" instead of "x"/"y". Source 0 is delegated and the
     * cancel/apply actions are attached as in every index-taking constructor.
     */
    public static PresetEffectType make_OFFSETXY_SCALE_0(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, 0, "offset_x", "offset_y", "scale");
    }

    /**
     * Offset translation with "size" as the scaling name; make_OFFSETXY_SCALE_0 uses "scale"
     * instead.
     */
    public static PresetEffectType make_OFFSETXY_SIZE_0(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, 0, "offset_x", "offset_y", "size");
    }

    /**
     * Example: calling with (typeName, gen, fm) runs setNthSourcesAsDelegatedFilters(Window, 0).
     * It then attaches fm.cancelDelegationMode() and fm.setDelegationMode(Window), and finally
     * calls addTranslationAndScaling("x", "y", "size").
     */
    public static PresetEffectType make_XY_SIZE_0(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, 0, "x", "y", "size");
    }

    /**
     * Translation on "x"/"y" uses the overload with no flag, while scaling on "size" passes true,
     * so only the scaling call sets the flag.
     */
    public static PresetEffectType make_XY_SIZEi_0(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        presetEffectType.addTranslation(FragmentMain.DelegationMode.Window, "x", "y");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"size"}, true);
        return presetEffectType;
    }

    /**
     * Model-space variant: add2xTranslation on "model_x"/"model_y" with no flag, and scaling on
     * "model_scale" with false. make_XY_SIZESHAPE_0_MODELALT builds the same setup.
     */
    public static PresetEffectType make_XY_SIZEi_0_MODELALT(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        presetEffectType.add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"model_scale"}, false);
        return presetEffectType;
    }

    /**
     * Same as make_XY_SIZEi_0_MODELALT except that the scaling flag is true.
     */
    public static PresetEffectType make_XY_SCALEi_0(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        presetEffectType.add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"model_scale"}, true);
        return presetEffectType;
    }

    /**
     * Texture variant: the translation call passes false and names "tex_scale" as its extra
     * argument, while the scaling call on "tex_scale" passes true.
     */
    public static PresetEffectType make_XY_SCALEi_0_TEXALT(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        presetEffectType.add2xTranslation(FragmentMain
                        .DelegationMode.Window, "tex_x", "tex_y", false, "tex_scale");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"tex_scale"}, true);
        return presetEffectType;
    }

    /**
     * Uses the shorter add2xTranslation and addScaling overloads that take neither a delegation
     * mode nor an array, so any mode or flag they apply comes from DynamicEffectType.
     */
    public static PresetEffectType make_XY_SIZE_0_MODELALT(final String typeName, final
    Generator<Filter>
            filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        presetEffectType.add2xTranslation("model_x", "model_y");
        presetEffectType.addScaling("model_scale");
        return presetEffectType;
    }

    /**
     * Uses the short overloads again, but with true flags and "model_scale" given to the
     * translation call. This mirrors make_XY_SCALE_0_INVMODELALT without an explicit Window mode.
     */
    public static PresetEffectType make_XY_SIZE_0_MODELiALT(final String typeName, final
    Generator<Filter>
            filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        presetEffectType.add2xTranslation("model_x", "model_y", true, "model_scale");
        presetEffectType.addScaling("model_scale", true);
        return presetEffectType;
    }

    /**
     * Same shape as make_XY_SIZE_0_MODELiALT, with the view_* names in place of the model_* names.
     */
    public static PresetEffectType make_XY_SIZE_0_VIEWALT(final String typeName, final Generator<Filter>
            filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        presetEffectType.add2xTranslation("view_x", "view_y", true, "view_scale");
        presetEffectType.addScaling("view_scale", true);
        return presetEffectType;
    }

    /**
     * Scaling is bound to "size_shape" and translation to "x"/"y", with source 0 delegated.
     */
    public static PresetEffectType make_XY_SIZESHAPE_0(final String typeName, final
    Generator<Filter>
            filterGenerator, final FragmentMain fragmentMain) {
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, 0, "x", "y", "size_shape");
    }

    /**
     * "size_shape" is not bound here. Translation and scaling use the model_* names exactly as in
     * make_XY_SIZEi_0_MODELALT.
     */
    public static PresetEffectType make_XY_SIZESHAPE_0_MODELALT(final String typeName, final
    Generator<Filter>
            filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        presetEffectType.add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"model_scale"}, false);
        return presetEffectType;
    }

    /**
     * The x slot of addTranslationAndScaling receives the name "dummy", while y and scaling get
     * "y" and "size".
     */
    public static PresetEffectType make_Y_SIZE_0(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, 0, "dummy", "y", "size");
    }

    /**
     * Same "dummy" x slot, paired with "model_y". Its addScaling uses the array overload that
     * takes no flag argument.
     */
    public static PresetEffectType make_Y_SIZE_0_MODELALT(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        presetEffectType.add2xTranslation(FragmentMain.DelegationMode.Window, "dummy", "model_y");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"model_scale"});
        return presetEffectType;
    }

    // For filters with source 1 delegated and a scale/translation pair
    public static PresetEffectType make_OFFSETXY_SCALE_1(final String typeName, final
    Generator<Filter>
            filterGenerator, final FragmentMain fragmentMain) {
        // Delegates source 1 instead of 0; the parameter names match make_OFFSETXY_SCALE_0.
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, 1, "offset_x", "offset_y", "scale");
    }

    // For filters with source 1 delegated and a scale/translation pair
    public static PresetEffectType make_XY_SIZE_1(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        // Binds the same names as make_XY_SIZE_0, but delegates index 1.
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, 1, "x", "y", "size");
    }

    /**
     * Delegates source 1 with the model-linked setup: both flags are true and the translation call
     * names "model_scale".
     */
    public static PresetEffectType make_XY_SIZE_1_MODELALT(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 1);
        presetEffectType.add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", true, "model_scale");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"model_scale"}, true);
        return presetEffectType;
    }

    // For filters with source 1 delegated and a scale/translation pair
    public static PresetEffectType make_XY_SCALE_1(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, 1, "x", "y", "scale");
    }

    /**
     * Delegates source 1 and follows make_XY_SIZEi_0's pattern, using "scale" in place of "size".
     */
    public static PresetEffectType make_XY_SCALEi_1(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 1);
        presetEffectType.addTranslation(FragmentMain.DelegationMode.Window, "x", "y");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"scale"}, true);
        return presetEffectType;
    }

    /**
     * Uses the same texture translation and scaling calls as make_XY_SCALEi_0_TEXALT and
     * make_XY_SCALEi_1_TEXALT.
     */
    public static PresetEffectType make_XY_SCALEi_1_TEXALT0(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 0);
        presetEffectType.add2xTranslation(FragmentMain
                        .DelegationMode.Window, "tex_x", "tex_y", false, "tex_scale");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"tex_scale"}, true);
        return presetEffectType;
    }

    /**
     * Delegates source 1 and binds the texture names with the same flags as
     * make_XY_SCALEi_0_TEXALT.
     */
    public static PresetEffectType make_XY_SCALEi_1_TEXALT(final String typeName, final Generator<Filter>
            filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, 1);
        presetEffectType.add2xTranslation(FragmentMain
                        .DelegationMode.Window, "tex_x", "tex_y", false, "tex_scale");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"tex_scale"}, true);
        return presetEffectType;
    }

    // For filters with two sources (inputs 0 and 1) and a scale/translation pairs
    public static PresetEffectType make_OFFSETXY_SCALE_01(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        // The array constructor passes {0, 1} to setNthSourcesAsDelegatedFilters in one call, then
        // binds a single set of offset and scale names.
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, new int[]{0, 1}, "offset_x", "offset_y", "scale");
    }

    // For filters with two sources (inputs 0 and 1) and a scale/translation pairs
    public static PresetEffectType make_XY_SIZE_01(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, new int[]{0, 1}, "x", "y", "size");
    }

    /**
     * Two-source form of the model-linked setup: both flags are true and the translation is given
     * "model_scale".
     */
    public static PresetEffectType make_XY_SIZE_01_MODELiALT(final String typeName, final Generator<Filter>
            filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, new int[]{0, 1});
        presetEffectType.add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", true, "model_scale");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"model_scale"}, true);
        return presetEffectType;
    }

    // For filters with three sources (inputs 0, 1 and 2) and a scale/translation pairs
    public static PresetEffectType make_OFFSETXY_SCALE_012(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        // Passes all three indices {0, 1, 2} in one array, then binds the offset names and
        // "scale".
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, new int[]{0, 1, 2}, "offset_x", "offset_y", "scale");
    }

    // For filters with three sources (inputs 0, 1 and 2) and a scale/translation pairs
    public static PresetEffectType make_XY_SIZE_012(final String typeName, final Generator<Filter> filterGenerator, final FragmentMain fragmentMain) {
        return new PresetEffectType(typeName, filterGenerator, fragmentMain, new int[]{0, 1, 2}, "x", "y", "size");
    }

    /**
     * Both calls use overloads with no flag argument, like make_Y_SIZE_0_MODELALT, but for three
     * sources.
     */
    public static PresetEffectType make_XY_SIZE_012_MODELALT(final String typeName, final Generator<Filter>
            filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, new int[]{0, 1, 2});
        presetEffectType.add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"model_scale"});
        return presetEffectType;
    }

    /**
     * Three-source form of make_XY_SIZE_01_MODELiALT, with the same true flags and "model_scale"
     * link.
     */
    public static PresetEffectType make_XY_SIZE_012_MODELiALT(final String typeName, final Generator<Filter>
            filterGenerator, final FragmentMain fragmentMain) {
        final PresetEffectType presetEffectType = new PresetEffectType(typeName, filterGenerator, fragmentMain, new int[]{0, 1, 2});
        presetEffectType.add2xTranslation(FragmentMain.DelegationMode.Window, "model_x", "model_y", true, "model_scale");
        presetEffectType.addScaling(FragmentMain.DelegationMode.Window, new String[]{"model_scale"}, true);
        return presetEffectType;
    }

    /**
     * Delegates no source. Only the cancel and apply actions are attached, so any parameter
     * binding must be added by the caller afterwards.
     */
    public PresetEffectType(String typeName, Generator<Filter> filterGenerator, FragmentMain fragmentMain) {
        super(typeName, filterGenerator);
        // The generator goes to the superclass and is also stored in the filterGenerator field,
        // which this class does not declare.
        this.filterGenerator = filterGenerator;
        // applyAction is called on the result of cancelAction, so the chain relies on each call
        // returning an object with the next method. Both arguments are what fragmentMain returns
        // at construction time from cancelDelegationMode() and setDelegationMode(Window).
        cancelAction(fragmentMain.cancelDelegationMode())
                .applyAction(fragmentMain.setDelegationMode(FragmentMain.DelegationMode.Window));
    }

    /**
     * Single-index form used by most factories. It leaves translation and scaling unbound so the
     * factory can add them with its own flags.
     */
    public PresetEffectType(String typeName, Generator<Filter> filterGenerator, FragmentMain fragmentMain, int
            sourceIndex) {
        super(typeName, filterGenerator);
        this.filterGenerator = filterGenerator;
        // Source delegation is set up before the actions are attached. Both use Window mode, which
        // is the mode the factories pass to their later translation and scaling calls.
        setNthSourcesAsDelegatedFilters(FragmentMain.DelegationMode.Window, sourceIndex)
                .cancelAction(fragmentMain.cancelDelegationMode())
                .applyAction(fragmentMain.setDelegationMode(FragmentMain.DelegationMode.Window));
    }

    /**
     * Same as the single-index form, but passes the whole array to
     * setNthSourcesAsDelegatedFilters, for example {0, 1, 2} for the three-source factories.
     */
    public PresetEffectType(String typeName, Generator<Filter> filterGenerator, FragmentMain fragmentMain, int[]
            sourceIndices) {
        super(typeName, filterGenerator);
        this.filterGenerator = filterGenerator;
        setNthSourcesAsDelegatedFilters(FragmentMain.DelegationMode.Window, sourceIndices)
                .cancelAction(fragmentMain.cancelDelegationMode())
                .applyAction(fragmentMain.setDelegationMode(FragmentMain.DelegationMode.Window));
    }

    /**
     * Despite its parameter name, targetYIndex is used only as the delegated source index. The
     * three names go to addTranslationAndScaling at the end of the chain.
     */
    public PresetEffectType(String typeName, Generator<Filter> filterGenerator, FragmentMain fragmentMain, int
            targetYIndex, String xName, String yName, String scaleName) {
        super(typeName, filterGenerator);
        this.filterGenerator = filterGenerator;
        setNthSourcesAsDelegatedFilters(FragmentMain.DelegationMode.Window, targetYIndex)
                .cancelAction(fragmentMain.cancelDelegationMode())
                .applyAction(fragmentMain.setDelegationMode(FragmentMain.DelegationMode.Window))
                .addTranslationAndScaling(xName, yName, scaleName);
    }

    /**
     * Array form of the constructor above; make_OFFSETXY_SCALE_01 passes {0, 1} with "offset_x",
     * "offset_y" and "scale".
     */
    public PresetEffectType(String typeName, Generator<Filter> filterGenerator, FragmentMain fragmentMain, int[]
            targetYIndices, String xName, String yName, String scaleName) {
        super(typeName, filterGenerator);
        this.filterGenerator = filterGenerator;
        setNthSourcesAsDelegatedFilters(FragmentMain.DelegationMode.Window, targetYIndices)
                .cancelAction(fragmentMain.cancelDelegationMode())
                .applyAction(fragmentMain.setDelegationMode(FragmentMain.DelegationMode.Window))
                .addTranslationAndScaling(xName, yName, scaleName);
    }

    /**
     * Used by make_XY_MAPPED_0. Instead of one scale name, it binds translation with
     * addTranslation and scaling with a two-element array holding the width and height names.
     */
    public PresetEffectType(String typeName, Generator<Filter> filterGenerator, FragmentMain fragmentMain, int[]
            targetYIndices, String xName, String yName, String widthName, String heightName) {
        super(typeName, filterGenerator);
        this.filterGenerator = filterGenerator;
        // Translation is added before scaling, both after the actions are attached, using the
        // overloads that take no delegation mode or flag.
        setNthSourcesAsDelegatedFilters(FragmentMain.DelegationMode.Window, targetYIndices)
                .cancelAction(fragmentMain.cancelDelegationMode())
                .applyAction(fragmentMain.setDelegationMode(FragmentMain.DelegationMode.Window))
                .addTranslation(xName, yName).addScaling(new String[]{widthName, heightName});
    }
}
