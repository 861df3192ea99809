/*
 * Builds a catalog of preset grayscale masks as filter graphs. Each preset pairs a label with a
 * Generator that calls a helper on every eval, so the filter is built anew each time rather than
 * held once. The helpers make linear, radial and flat gradients and rounded rectangles, and wrap a
 * source filter in noise displacement, blur, spiral, tiling, kaleidoscope or blend stages. The
 * presets array sets the order in which the presets are listed.
 */
package com.bravotec.paplib.model;

import android.content.Context;
import android.graphics.Color;

import com.bravotec.paplib.engine.DataProvider;
import com.bravotec.paplib.filter.Blend;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.LoadImage;
import com.bravotec.paplib.filter.NamedFilter;
import com.bravotec.paplib.filter.blur.GaussianBlurTwoPass3;
import com.bravotec.paplib.filter.distort.DisplacementMapGL;
import com.bravotec.paplib.filter.generator.LinearGradientGL;
import com.bravotec.paplib.filter.generator.NoiseImage;
import com.bravotec.paplib.filter.generator.RadialGradientGL;
import com.bravotec.paplib.filter.generator.RoundedRectangleGL;
import com.bravotec.paplib.filter.mirror.KaleidoscopeGL;
import com.bravotec.paplib.filter.mirror.RectTilesGL;
import com.bravotec.paplib.filter.polar.Spiral1GL;
import com.bravotec.util.Generator;

public class Shapes {

    public static final float PERTURBATE_ROUGH = 27.f;

    /**
     * Posterizing to 2 levels turns a gradient into a hard two-tone split; the angle picks the
     * edge. 0, 180, 90 and −90 give half-planes, and 45, 135, 225 and 315 give diagonal halves.
     */
    public static final NamedFilter HALF_LEFT = new NamedFilter("Left Rectangle", gradientGen(0, 2));
    public static final NamedFilter HALF_RIGHT = new NamedFilter("Right Rectangle", gradientGen(180, 2));
    public static final NamedFilter HALF_TOP = new NamedFilter("Top Rectangle", gradientGen(90, 2));
    public static final NamedFilter HALF_BOTTOM = new NamedFilter("Bottom Rectangle", gradientGen(-90, 2));
    public static final NamedFilter HALF_TOP_LEFT = new NamedFilter("Top left triangle", gradientGen(45, 2));
    public static final NamedFilter HALF_TOP_RIGHT = new NamedFilter("Top right triangle", gradientGen(135, 2));
    public static final NamedFilter HALF_BOTTOM_RIGHT = new NamedFilter("Bottom right triangle", gradientGen(225, 2));
    public static final NamedFilter HALF_BOTTOM_LEFT = new NamedFilter("Bottom left triangle", gradientGen(315, 2));

    /**
     * circle turns ratio and t into an inner value of ratio / t * 100. Small gives 0.5 / 1 * 100 =
     * 50; big gives 0.7 / 0.8 * 100 = 87.5. The ext variants swap the two colors.
     */
    public static final NamedFilter SMALL_CIRCLE_GRADIENT = new NamedFilter("Small circle gradient", circleGen(.5f, 1, true));
    public static final NamedFilter BIG_CIRCLE_GRADIENT = new NamedFilter("Big circle gradient", circleGen(.7f, .8f, true));
    public static final NamedFilter SMALL_CIRCLE_GRADIENT_EXT = new NamedFilter("Small circle gradient (ext)", circleGen(.5f, 1, false));
    public static final NamedFilter BIG_CIRCLE_GRADIENT_EXT = new NamedFilter("Big circle gradient (ext)", circleGen(.7f, .8f, false));
    /**
     * A two-band downward gradient is wrapped in a two-armed spiral. The trailing true is the same
     * boolean argument that loadedFromAssets passes as disableSpecialHelp.
     */
    public static final NamedFilter SPIRAL = new NamedFilter("Spiral", new Generator<Filter>() {
        @Override
        public Filter eval() {
            return spiralify(gradient(-90, 2), 2, 9, -90);
        }
    }, true);

    /**
     * square passes 1 / scaling as its size parameter: 0.5 gives 2 and 0.8 gives 1.25.
     */
    public static final NamedFilter SMALL_SQUARE = new NamedFilter("Small square", squareGen(.5f, true));
    public static final NamedFilter BIG_SQUARE = new NamedFilter("Big square", squareGen(.8f, true));
    public static final NamedFilter SMALL_SQUARE_CONTOUR = new NamedFilter("Small square (ext)", squareGen(.5f, false));
    public static final NamedFilter BIG_SQUARE_CONTOUR = new NamedFilter("Big square (ext)", squareGen(.8f, false));

    /**
     * radialGradient passes 0.7 / scaling as its radius: 0.7 gives 1.0 and 1.1 gives about 0.636.
     * Two levels make a hard-edged disc.
     */
    public static final NamedFilter SMALL_CENTER = new NamedFilter("Small circle", radialGradientGen(2, .7f, true));
    public static final NamedFilter BIG_CENTER = new NamedFilter("Big circle", radialGradientGen(2, 1.1f, true));
    public static final NamedFilter SMALL_PERIPH = new NamedFilter("Small circle (ext)", radialGradientGen(2, .7f, false));
    public static final NamedFilter BIG_PERIPH = new NamedFilter("Big circle (ext)", radialGradientGen(2, 1.1f, false));

    /**
     * 256 posterize levels leave the gradient effectively continuous instead of banded.
     */
    public static final NamedFilter SMOOTH_LEFT = new NamedFilter("Left heavy gradient", gradientGen(0, 256), true);
    public static final NamedFilter SMOOTH_RIGHT = new NamedFilter("Right heavy gradient", gradientGen(180, 256), true);
    public static final NamedFilter SMOOTH_TOP = new NamedFilter("Top heavy gradient", gradientGen(90, 256), true);
    public static final NamedFilter SMOOTH_BOTTOM = new NamedFilter("Bottom heavy gradient", gradientGen(-90, 256), true);
    public static final NamedFilter SMOOTH_TOP_LEFT = new NamedFilter("Top left heavy gradient", gradientGen(45, 256), true);
    public static final NamedFilter SMOOTH_TOP_RIGHT = new NamedFilter("Top right heavy gradient", gradientGen(135, 256), true);
    public static final NamedFilter SMOOTH_BOTTOM_RIGHT = new NamedFilter("Bottom right heavy gradient", gradientGen(225, 256), true);
    public static final NamedFilter SMOOTH_BOTTOM_LEFT = new NamedFilter("Bottom left heavy gradient", gradientGen(315, 256), true);

    /**
     * 0.7 / 0.8 gives a radius of 0.875; whiteToBlack false swaps the colors, so the periphery is
     * the light end.
     */
    public static final NamedFilter CENTER_SMOOTH = new NamedFilter("Center", radialGradientGen(256, .8f, true), true);
    public static final NamedFilter PERIPH_SMOOTH = new NamedFilter("Periphery", radialGradientGen(256, .8f, false), true);

    /**
     * flat rounds value × 255 to a gray level: 0.25 gives 64, 0.5 gives 128 (from 127.5) and 0.75
     * gives 191.
     */
    public static final NamedFilter FLAT_QUARTER = new NamedFilter("25%", flatGen(.25f), true);
    public static final NamedFilter FLAT_HALF = new NamedFilter("50%", flatGen(.5f), false);
    public static final NamedFilter FLAT_THREE_QUARTERS = new NamedFilter("75%", flatGen(.75f), false);

    /**
     * A mutable, non-final static array, so any code can reorder or replace entries at runtime.
     */
    public static NamedFilter[] presets = new NamedFilter[]{
            SMALL_CIRCLE_GRADIENT, BIG_CIRCLE_GRADIENT, SMALL_CIRCLE_GRADIENT_EXT, BIG_CIRCLE_GRADIENT_EXT,
            FLAT_QUARTER, FLAT_HALF, FLAT_THREE_QUARTERS, SMALL_CENTER, BIG_CENTER, SMALL_PERIPH, BIG_PERIPH,
            HALF_LEFT, HALF_RIGHT, HALF_TOP, HALF_BOTTOM, HALF_TOP_LEFT, HALF_TOP_RIGHT, HALF_BOTTOM_RIGHT, HALF_BOTTOM_LEFT,
            SPIRAL,
            SMOOTH_LEFT, SMOOTH_RIGHT, SMOOTH_TOP, SMOOTH_BOTTOM, SMOOTH_TOP_LEFT, SMOOTH_TOP_RIGHT, SMOOTH_BOTTOM_RIGHT, SMOOTH_BOTTOM_LEFT,
            CENTER_SMOOTH, PERIPH_SMOOTH, SMALL_SQUARE, BIG_SQUARE, SMALL_SQUARE_CONTOUR, BIG_SQUARE_CONTOUR

    };

    public static boolean useGLFilters = false;

    // Value 2 makes a gradient with two colors
    public static Filter gradient(float angleInDegrees, int cout) {

        // Converts degrees to radians: 90 gives π/2, about 1.571.
        Filter filter = LinearGradientGL.create(Color.WHITE, Color.BLACK, (float) (angleInDegrees * Math.PI / 180.));
        // Aspect ratio and scale are pinned to 1, so only the angle and the level count vary
        // between presets.
        filter.setArg("aspect_ratio", new Constant(1.f));
        filter.setArg("scale", new Constant(1.f));
        filter.setArg("posterize_cout", new Constant(cout));
        return filter;
    }

    /**
     * Deferring to gradient inside eval gives each caller its own filter with its own arguments
     * set.
     */
    public static Generator<Filter> gradientGen(final float angleInDegrees, final int cout) {
        return new Generator<Filter>() {
            @Override
            public Filter eval() {
                return gradient(angleInDegrees, cout);
            }
        };
    }

    public static Filter flat(float value) {
        int c = Math.round(value * 255);
        int color = Color.rgb(c, c, c);
        // Both ends share one color, so the angle of 0 has no visible effect and the output is a
        // uniform gray.
        return LinearGradientGL.create(color, color, 0);
    }

    public static Generator<Filter> flatGen(final float value) {
        return new Generator<Filter>() {
            @Override
            public Filter eval() {
                return flat(value);
            }
        };
    }

    public static Filter radialGradient(int cout, float scaling, boolean whiteToBlack) {
        // whiteToBlack picks which color sits at the center; the radius shrinks as scaling grows.
        Filter filter = RadialGradientGL.create(whiteToBlack ? Color.WHITE : Color.BLACK, whiteToBlack ? Color.BLACK : Color.WHITE,
                0, 0, (float) .7 / scaling, 0);
        filter.setArg("posterize_cout", new Constant(cout));
        return filter;
    }

    public static Generator<Filter> radialGradientGen(final int cout, final float scaling, final boolean whiteToBlack) {
        return new Generator<Filter>() {
            @Override
            public Filter eval() {
                return radialGradient(cout, scaling, whiteToBlack);
            }
        };
    }

    public static Filter square(float scaling, boolean whiteToBlack) {
        return RoundedRectangleGL.create(whiteToBlack ? Color.WHITE : Color.BLACK, whiteToBlack ? Color.BLACK : Color.WHITE,
                0, 1 / scaling, 100, 0);
    }

    public static Generator<Filter> squareGen(final float scaling, final boolean whiteToBlack) {
        return new Generator<Filter>() {
            @Override
            public Filter eval() {
                return square(scaling, whiteToBlack);
            }
        };
    }

    // s and e are the two colors; they are swapped when whiteToBlack is false
    public static Filter circle(float ratio, float t, boolean whiteToBlack, int s, int e) {
        // Example: ratio 0.7 and t 0.8 give l = 87.5, which is passed along with t as the last two
        // arguments.
        float l = ratio / t * 100;
        return RadialGradientGL.create(whiteToBlack ? s : e, whiteToBlack ? e : s,
                0, 0, t, l);
    }

    public static Filter circle(float ratio, float t, boolean whiteToBlack) {
        return circle(ratio, t, whiteToBlack, Color.WHITE, Color.BLACK);
    }

    public static Generator<Filter> circleGen(final float ratio, final float t, final boolean whiteToBlack) {
        return new Generator<Filter>() {
            @Override
            public Filter eval() {
                return circle(ratio, t, whiteToBlack);
            }
        };
    }

    /**
     * A 20×20 noise image drives the displacement of source. scaling becomes its intensity, and 3
     * iterations are applied.
     */
    public static Filter perturbate(Filter source, float scaling) {
        Filter noise = new NoiseImage();
        noise.setArg("width", new Constant(20));
        noise.setArg("height", new Constant(20));

        // Add displacement filter
        Filter distort = new DisplacementMapGL();
        // The noise is bound as the second input and the shape as the main input; swapping them
        // would displace the noise instead.
        distort.setArg("source2", noise);
        distort.setArg("source", source);
        distort.setArg("model_x", new Constant(0.f));
        distort.setArg("model_y", new Constant(0.f));
        distort.setArg("model_scale", new Constant(1.f));
        distort.setArg("intensity", new Constant(scaling));
        distort.setArg("iterations", new Constant(3));

        return distort;
    }

    /**
     * The value named smooth is passed on as the displacement intensity, not as a blur amount.
     */
    public static Generator<Filter> perturbateGradientGen(final float angle, final int cout, final float smooth) {
        return new Generator<Filter>() {
            @Override
            public Filter eval() {
                return perturbate(gradient(angle, cout), smooth);
            }
        };
    }

    public static Filter soften(Filter sourceFilter, float smooth) {
        return GaussianBlurTwoPass3.create(sourceFilter, smooth);
    }

    public static Filter spiralify(Filter sourceFilter, int arm, float smooth, float angled) {
        // Returns the source wrapped in a Spiral1GL stage. angled and smooth are passed through
        // unchanged, along with the arm count.
        return Spiral1GL.create(sourceFilter, 0, 0, 0.01f, angled, smooth, arm, false);
    }

    public static Filter discreteGradientify(Filter sourceFilter, float scale) {
        return RectTilesGL.create(sourceFilter, 0, 0, 10, scale, 0, 0, 0, 0);
    }

    public static Filter kaleidoscopify(Filter sourceFilter, int count, float offset) {
        return KaleidoscopeGL.create(sourceFilter, 0, .65f, 0, 0, count, offset, 1.6f);
    }

    public static Filter kaleidoscopify(Filter sourceFilter, int count, float offset, float scale) {
        // Multiplies scale by the 1.6 used in the other overload, so scale 1 gives the same
        // result.
        return KaleidoscopeGL.create(sourceFilter, 0, .65f, 0, 0, count, offset, scale * 1.6f);
    }

    public static Filter blend(Filter source, Filter mask, String type) {
        // Combines source with mask as its second input, using the blend mode named by type.
        Filter blend = new Blend();
        blend.setArg("source", source);
        blend.setArg("source2", mask);
        blend.setArg("blend_type", new Constant(type));
        return blend;
    }

    public static NamedFilter loadedFromAssets(Context context, DataProvider provider, String name, String label, boolean disableSpecialHelp) {
        Filter filter = new LoadImage();
        // Names are resolved under the aoe/ asset folder, so name "x.png" becomes "aoe/x.png". The
        // provider's returned string, not the path, is stored as the filter's uri.
        String assetStr = provider.putData(new DataProvider.Asset("aoe/" + name));
        filter.setArg("uri", new Constant(assetStr));
        return new NamedFilter(label, filter, disableSpecialHelp);
    }
}
