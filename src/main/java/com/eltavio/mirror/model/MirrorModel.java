/*
 * Builds and resets the graph of image filters behind the mirror effects. The constructor links
 * the inherited source, pre- and result filters into a chain, creates each effect filter and
 * registers a dimensions property computer. Most effects read from preFilter, and each reset
 * method first strips blend and mask arguments, then restores default constants and announces the
 * change once through fireFilterChanged. The result filter reads preFilter until startMelt
 * repoints it at meltFilter. The spirograph, noise and random-triangle generators get no source
 * and build their image from their own arguments.
 */
package com.eltavio.mirror.model;

import android.graphics.Color;

import com.bravotec.paplib.filter.ConcentricTransformImage;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.CutoutMirrorImage;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.FilterRef;
import com.bravotec.paplib.filter.MeltImage;
import com.bravotec.paplib.filter.MirrorImage;
import com.bravotec.paplib.filter.generator.NoiseImage;
import com.bravotec.paplib.filter.generator.RandomTriangleImage;
import com.bravotec.paplib.filter.generator.SpirographImage;
import com.bravotec.paplib.filter.mirror.BasicSymmetryGL;
import com.bravotec.paplib.model.Model;
import com.bravotec.paplib.model.properties.DimensionsComputer;
import com.bravotec.util.Log;

public class MirrorModel extends Model {
    public FilterRef bumpRef = new FilterRef();

    public FilterRef lowResColorBleedRef = new FilterRef();
    /**
     * Effect filters created by initEffectFilters; doubleMirrorFirstFilter is the inner stage
     * whose output feeds doubleMirrorFilter.
     */
    public Filter horizontalMirrorFilter, doubleMirrorFilter, doubleMirrorFirstFilter, verticalMirrorFilter;
    public Filter cutoutMirrorFilter, concentricTransformFilter, meltFilter;

    /**
     * Generators sized once in their init methods; resetEffectFilters does not touch them.
     */
    public Filter noiseFilter, randomTriangleImage;

    public Filter flexibleMirrorFilter;

    public Filter rippleFilter, spirographImage, rotationalSymmetryFilter;
    /**
     * Returns the 20 by 20 noise generator built by initNoise, which the constructor runs through
     * initEffectFilters.
     */
    @Override
    public Filter getDefaultNoiseFilter() {
        return noiseFilter;
    }

    /**
     * Steps run in chain order: preFilter is linked to sourceFilter, the effects attach to
     * preFilter, and the result filter is wired last to read that same preFilter.
     */
    public MirrorModel() {
        initPreFilter();
        initEffectFilters();
        initResultFilter();
        initPropertyComputers();
    }

    private void initResultFilter() {
        resultFilter.setArg("source", preFilter);
    }

    /**
     * Drops any blend mode, mask or area inversion set on the filter; every reset method here
     * calls this before restoring its defaults.
     */
    public void clearAreaOfEffectArguments(Filter filter) {
        filter.removeArg("blend_type");
        filter.removeArg("source mask");
        filter.removeArg("invert_area");
    }

    /**
     * Casts the inherited settings, so it throws ClassCastException if they are not a
     * MirrorSettings.
     */
    public MirrorSettings getMirrorSettings() {
        return (MirrorSettings) settings;
    }

    public void initConcentricTransform() {
        concentricTransformFilter = new ConcentricTransformImage();
        resetConcentricTransform();
    }

    public void initCutoutMirror() {
        cutoutMirrorFilter = new CutoutMirrorImage();
        resetCutoutMirror();
    }

    /**
     * Two MirrorImage stages form a chain from preFilter to the first stage to the outer stage.
     * The link between the stages is set only here, so later resets keep it.
     */
    public void initDoubleMirror() {
        doubleMirrorFilter = new MirrorImage();
        doubleMirrorFirstFilter = new MirrorImage();
        doubleMirrorFilter.setArg("source", doubleMirrorFirstFilter);
        resetDoubleMirror();
    }

    @Override
    public void initEffectFilters() {
        initNoise();
        initRandomTriangles();
        initSpirograph();
        initHorizontalMirror();
        initVerticalMirror();
        initDoubleMirror();
        initCutoutMirror();
        initConcentricTransform();
        initMelt();
        initAdjustmentsFilter();
    }

    public void initHorizontalMirror() {
        // The horizontal and vertical mirrors use the same BasicSymmetryGL type and differ only in
        // the orientation and flip values their resets set.
        horizontalMirrorFilter = new BasicSymmetryGL();
        resetHorizontalMirror();
    }

    public void initMelt() {
        meltFilter = new MeltImage();
        resetMelt();
    }

    public void initNoise() {
        noiseFilter = new NoiseImage();
        // Fixed 20 by 20 size; no reset method in this class changes it.
        noiseFilter.setArg("width", new Constant(20));
        noiseFilter.setArg("height", new Constant(20));
    }

    public void initPreFilter() {
        // Every effect wired to preFilter sees the source image through this link.
        preFilter.setArg("source", sourceFilter);
    }

    protected void initPropertyComputers() {
        addPropertyComputer("dimensions", new DimensionsComputer());
    }

    public void initRandomTriangles() {
        randomTriangleImage = new RandomTriangleImage();
        randomTriangleImage.setArg("width", new Constant(1600));
        randomTriangleImage.setArg("height", new Constant(1600));
    }

    public void initSpirograph() {
        spirographImage = new SpirographImage();
        resetSpirograph();
    }

    public void initVerticalMirror() {
        verticalMirrorFilter = new BasicSymmetryGL();
        resetVerticalMirror();
    }

    public void resetConcentricTransform() {
        // Area-of-effect arguments are cleared first, so a mask or blend left over from earlier
        // editing does not survive the reset.
        clearAreaOfEffectArguments(concentricTransformFilter);
        concentricTransformFilter.setArg("source", preFilter);
        concentricTransformFilter.setArg("type", new Constant("DIAMOND"));
        concentricTransformFilter.setArg("x", new Constant(0f));
        concentricTransformFilter.setArg("y", new Constant(0f));
        concentricTransformFilter.setArg("scale", new Constant(.3f));
        concentricTransformFilter.setArg("shadow", new Constant(4f));
        concentricTransformFilter.setArg("offset_x", new Constant(0f));
        concentricTransformFilter.setArg("offset_y", new Constant(0f));
        concentricTransformFilter.setArg("size", new Constant(0.3f));
        concentricTransformFilter.setArg("count", new Constant(8));

        // Fired once after all arguments are set, not once per argument.
        fireFilterChanged(concentricTransformFilter);
    }

    public void resetCutoutMirror() {
        // Both cutout regions start centered with no flips; region 2 is scaled 1.3 against 1.0 for
        // region 1.
        clearAreaOfEffectArguments(cutoutMirrorFilter);
        cutoutMirrorFilter.setArg("source", preFilter);
        cutoutMirrorFilter.setArg("type", new Constant("DIAMOND"));

        cutoutMirrorFilter.setArg("x1", new Constant(0f));
        cutoutMirrorFilter.setArg("y1", new Constant(0f));
        cutoutMirrorFilter.setArg("scale1", new Constant(1.0f));

        cutoutMirrorFilter.setArg("x2", new Constant(0f));
        cutoutMirrorFilter.setArg("y2", new Constant(0f));
        cutoutMirrorFilter.setArg("scale2", new Constant(1.3f));

        cutoutMirrorFilter.setArg("flip_x1", new Constant(false));
        cutoutMirrorFilter.setArg("flip_y1", new Constant(false));
        cutoutMirrorFilter.setArg("flip_x2", new Constant(false));
        cutoutMirrorFilter.setArg("flip_y2", new Constant(false));

        cutoutMirrorFilter.setArg("shadow", new Constant(30f));
        cutoutMirrorFilter.setArg("offset_x", new Constant(0f));
        cutoutMirrorFilter.setArg("offset_y", new Constant(0f));
        cutoutMirrorFilter.setArg("size", new Constant(0.85f));

        fireFilterChanged(cutoutMirrorFilter);
    }

    public void resetDoubleMirror() {
        // Only the outer stage has its area-of-effect arguments cleared, and only it fires the
        // change; the inner stage is reset by overwriting its arguments.
        clearAreaOfEffectArguments(doubleMirrorFilter);
        doubleMirrorFirstFilter.setArg("source", preFilter);
        // The inner stage takes orientation true with flip_x2 set, and the outer stage then
        // applies orientation false to that result. This is the same pair of values that tells the
        // horizontal and vertical mirrors apart.
        doubleMirrorFirstFilter.setArg("orientation", new Constant(true));
        doubleMirrorFirstFilter.setArg("offset_x", new Constant(0f));
        doubleMirrorFirstFilter.setArg("offset_y", new Constant(0f));
        doubleMirrorFirstFilter.setArg("flip_x1", new Constant(false));
        doubleMirrorFirstFilter.setArg("flip_y1", new Constant(false));
        doubleMirrorFirstFilter.setArg("flip_x2", new Constant(true));
        doubleMirrorFirstFilter.setArg("flip_y2", new Constant(false));
        doubleMirrorFirstFilter.setArg("scale", new Constant(1.0f));

        doubleMirrorFilter.setArg("orientation", new Constant(false));

        fireFilterChanged(doubleMirrorFilter);
    }

    @Override
    public void resetEffectFilters() {
        // Runs the base reset first, then each effect's reset in turn.
        super.resetEffectFilters();

        resetSpirograph();
        resetHorizontalMirror();
        resetVerticalMirror();
        resetDoubleMirror();
        resetCutoutMirror();
        resetConcentricTransform();
        resetMelt();
        resetAdjustmentsFilter();
        Log.d(TAG, "++++++++++++++++++++++++++ reset effect filters");
    }

    public void resetHorizontalMirror() {
        clearAreaOfEffectArguments(horizontalMirrorFilter);
        horizontalMirrorFilter.setArg("source", preFilter);
        // Pairs orientation true with flip_x2; resetVerticalMirror pairs orientation false with
        // flip_y2 instead.
        horizontalMirrorFilter.setArg("orientation", new Constant(true));
        horizontalMirrorFilter.setArg("aspect_ratio", new Constant(1.0f));
        horizontalMirrorFilter.setArg("offset_x", new Constant(0f));
        horizontalMirrorFilter.setArg("offset_y", new Constant(0f));
        horizontalMirrorFilter.setArg("flip_x1", new Constant(false));
        horizontalMirrorFilter.setArg("flip_y1", new Constant(false));
        horizontalMirrorFilter.setArg("flip_x2", new Constant(true));
        horizontalMirrorFilter.setArg("flip_y2", new Constant(false));
        horizontalMirrorFilter.setArg("scale", new Constant(1.0f));

        fireFilterChanged(horizontalMirrorFilter);
    }

    public void resetMelt() {
        clearAreaOfEffectArguments(meltFilter);
        meltFilter.setArg("source", preFilter);
        // Zero iterations by default; meltFilter only reaches the result filter after startMelt
        // links it in.
        meltFilter.setArg("iterations", new Constant(0));
        fireFilterChanged(meltFilter);
    }

    public void resetSpirograph() {
        // No source argument is set here, because the spirograph generates its image from these
        // values alone.
        clearAreaOfEffectArguments(spirographImage);
        spirographImage.setArg("color1", new Constant(Color.BLACK));
        spirographImage.setArg("color2", new Constant(Color.WHITE));

        spirographImage.setArg("aspect_ratio", new Constant(1.0f));
        spirographImage.setArg("offset_x", new Constant(0.0f));
        spirographImage.setArg("offset_y", new Constant(0.0f));
        spirographImage.setArg("scale", new Constant(1.0f));
        spirographImage.setArg("size1", new Constant(0.85f));
        spirographImage.setArg("size2", new Constant(.2f));
        spirographImage.setArg("count1", new Constant(30));
        spirographImage.setArg("count2", new Constant(44));
        spirographImage.setArg("intensity", new Constant(10f));

        fireFilterChanged(spirographImage);
    }

    public void resetVerticalMirror() {
        clearAreaOfEffectArguments(verticalMirrorFilter);
        verticalMirrorFilter.setArg("source", preFilter);
        verticalMirrorFilter.setArg("orientation", new Constant(false));
        verticalMirrorFilter.setArg("aspect_ratio", new Constant(1.0f));
        verticalMirrorFilter.setArg("offset_x", new Constant(0f));
        verticalMirrorFilter.setArg("offset_y", new Constant(0f));
        verticalMirrorFilter.setArg("flip_x1", new Constant(false));
        verticalMirrorFilter.setArg("flip_y1", new Constant(false));
        verticalMirrorFilter.setArg("flip_x2", new Constant(false));
        verticalMirrorFilter.setArg("flip_y2", new Constant(true));
        verticalMirrorFilter.setArg("scale", new Constant(1.0f));

        fireFilterChanged(verticalMirrorFilter);
    }

    public void startMelt() {
        // Repoints the result filter from preFilter to meltFilter, which itself reads preFilter,
        // and passes Filter.PRIORITY_0 with the link. resetMelt does not restore the old link.
        resultFilter.setArg("source", meltFilter, Filter.PRIORITY_0);
    }


}
