/*
 * Static factory methods, each building one preset as a chain of library filters that starts from
 * the model's `preFilter`. Each stage is passed as the source of the next, and the outermost stage
 * is returned. Some presets change stages after creation through `setArg`, either with `Constant`
 * wrappers or bare values. A few read the model's "dimensions" property to fit the chain to the
 * image's aspect ratio. Inner stages or helper values are sometimes attached to the returned
 * filter with `addRef` under a name. The only state held by the class is the static `Random` used
 * when a poker card is picked. Nothing is cached, so each call assembles its chain again.
 */
package com.eltavio.mirror.model;

import android.graphics.Color;

import com.bravotec.paplib.filter.ConcentricTransformImage;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.CroppedImage;
import com.bravotec.paplib.filter.CutoutMirrorImage;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.MaskBlend;
import com.bravotec.paplib.filter.MirrorImage;
import com.bravotec.paplib.filter.ScaledImage;
import com.bravotec.paplib.filter.blur.GaussianBlurTwoPass3;
import com.bravotec.paplib.filter.color.ColorAdjustGL;
import com.bravotec.paplib.filter.constants.Constants;
import com.bravotec.paplib.filter.distort.BumpGL;
import com.bravotec.paplib.filter.distort.DisplacementMapGL;
import com.bravotec.paplib.filter.distort.DoubleSineGL;
import com.bravotec.paplib.filter.distort.DropsGL;
import com.bravotec.paplib.filter.distort.FlowerGL;
import com.bravotec.paplib.filter.distort.GlobeGL;
import com.bravotec.paplib.filter.distort.LinearRipplesGL;
import com.bravotec.paplib.filter.distort.MarbleGL;
import com.bravotec.paplib.filter.distort.RipplesGL;
import com.bravotec.paplib.filter.distort.StretchGL;
import com.bravotec.paplib.filter.distort.WhirlGL;
import com.bravotec.paplib.filter.fractal.MandelbrotContinuousGL;
import com.bravotec.paplib.filter.generator.LinearGradientGL;
import com.bravotec.paplib.filter.generator.RandomTriangleImage;
import com.bravotec.paplib.filter.mirror.CentralSymmetryGL;
import com.bravotec.paplib.filter.mirror.HexKaleidoscopeGL;
import com.bravotec.paplib.filter.mirror.HexTilesGL;
import com.bravotec.paplib.filter.mirror.KaleidoscopeGL;
import com.bravotec.paplib.filter.mirror.RectTilesGL;
import com.bravotec.paplib.filter.mirror.TriangleTilesGL;
import com.bravotec.paplib.filter.misc.PokerBorder;
import com.bravotec.paplib.filter.numbers.BoundedFloat;
import com.bravotec.paplib.filter.numbers.FloatIdentity;
import com.bravotec.paplib.filter.numbers.ScaleToRadiusConverterForBlur;
import com.bravotec.paplib.filter.perspective.AvgCubeGL;
import com.bravotec.paplib.filter.perspective.HeightMapGL;
import com.bravotec.paplib.filter.perspective.HeightMapShadowedGL;
import com.bravotec.paplib.filter.perspective.PlanarHeightMapGL;
import com.bravotec.paplib.filter.perspective.SphereGL;
import com.bravotec.paplib.filter.perspective.SphereGlobeGL;
import com.bravotec.paplib.filter.polar.PolarGL;
import com.bravotec.paplib.filter.polar.Spiral4GL;
import com.bravotec.paplib.filter.progressive.PixelSortedImage;
import com.bravotec.paplib.filter.transform.Rotate;
import com.bravotec.paplib.model.Shapes;
import com.bravotec.util.Dimensions;

import java.util.Random;

/**
 * Builds the preset PAP filter chains in a static way.
 */
public class Presets {
    /**
     * Holds the result of `Class.toString()`, which is "class " followed by the fully qualified
     * name, not the simple name.
     */
    public static final String TAG = Presets.class.toString();
    /**
     * Shared by all callers. `makePokerCard` draws both a rank and a suit from it on every call,
     * so repeated calls can give different cards. It is not seeded here, so the sequence differs
     * between runs.
     */
    public static final Random RND = new Random();

    public static Filter makeSimpleStretch(MirrorModel model) {
        Filter stretch = StretchGL.create(model.preFilter, .02f, 00f, .02f, 50f, 0f);
        return stretch;
    }

    public static Filter makeFunnyFace(MirrorModel model) {
        Filter sinned = DoubleSineGL.create(model.preFilter, 0f, 0f, 0.1f, 0.4f, 0f);
        return sinned;
    }

    public static Filter makeTriangleTiles1(MirrorModel model) {
        Filter tiled = TriangleTilesGL.create(model.preFilter, 3.5f, 37, 16, 0, 0, 50);
        return tiled;
    }

    /**
     * The kaleidoscope runs first and the stretch distorts its output. The stretch therefore bends
     * the mirrored pattern, not the raw source, and swapping the two stages would give a different
     * picture.
     */
    public static Filter makeStretchKaleidoscope(MirrorModel model) {
        Filter kalei = KaleidoscopeGL.create(model.preFilter,
              -0.5f, 0, 0, 0, 6, (float) Math.PI / 12, 1.75f);
        Filter stretched = StretchGL.create(kalei, 0f, 0f, 0.2f, 26.5f, 0f);
        return stretched;
    }

    /**
     * Two triangle-tile passes, the second tiling the first's result. Both take their third
     * argument from `0.5f / scale`, so scale 2 gives 0.25 and scale 0.5 gives 1. This is float
     * division, so a scale of 0 yields `Infinity` instead of throwing.
     */
    public static Filter makeTriangleBumpyPixels(MirrorModel model, float scale) {
        Filter tiled = TriangleTilesGL.create(model.preFilter, 0, 0, 0.5f / scale, 0, 0, 100);
        tiled = TriangleTilesGL.create(tiled, 0, 30, 0.5f / scale, 0, 0, 0);
        return tiled;
    }

    /**
     * The fractal stage feeds the kaleidoscope, so the mirroring is applied to the fractal's
     * output rather than to the plain source.
     */
    public static Filter makeMandelKaleidoscope(MirrorModel model) {
        Filter mandel = MandelbrotContinuousGL.create(model.preFilter,
              4,
              1.5f, 0, 0,
              2, 0);
        Filter kalei = KaleidoscopeGL.create(mandel, 0, 0, 0, 0, 6, -(float) Math.PI / 3, 1f);
        return kalei;
    }

    public static Filter makeTriangleOpArt(MirrorModel model) {
        Filter tiles = TriangleTilesGL.create(model.preFilter, 0f, 0f, 10f, 0, 0, 100);
        // The second pass works on the already tiled image. Its third argument is two thirds of
        // the first pass's 10f, about 6.67, and it is the only stage here with non-zero fifth and
        // sixth arguments.
        tiles = TriangleTilesGL.create(tiles, 5, 0, 10f * 2 / 3f, 0.01f, 0.01f, 0f);
        return tiles;
    }

    /**
     * Built with the no-argument constructor, so every argument, source included, must be supplied
     * through `setArg`. Of the four flip flags only `flip_y2` is true. Linear ripples then distort
     * the whole mirrored result.
     */
    public static Filter makeLakeReflection(MirrorModel model) {
        Filter mirror = new MirrorImage();
        mirror.setArg("source", model.preFilter);
        mirror.setArg("orientation", new Constant(false));
        mirror.setArg("aspect_ratio", new Constant(.75f));
        mirror.setArg("offset_x", new Constant(0f));
        mirror.setArg("offset_y", new Constant(0f));
        mirror.setArg("flip_x1", new Constant(false));
        mirror.setArg("flip_y1", new Constant(false));
        mirror.setArg("flip_x2", new Constant(false));
        mirror.setArg("flip_y2", new Constant(true));
        mirror.setArg("scale", new Constant(1f));
        Filter ripples = LinearRipplesGL.create(mirror, 0f, 0f, 1f, 30, (float) Math.PI / 6);
        return ripples;
    }

    /**
     * Pixel sorting sits between two whirls. The second whirl repeats the first one's centre and
     * size but negates its strength, 10 becoming -10, and ends with a `0f` like the first.
     * Changing one whirl without the other breaks that pairing.
     */
    public static Filter makeWhirlSort(MirrorModel model) {
        Filter whirl = WhirlGL.create(model.preFilter, 0f, 0f, 3f, 10f, 0f);
        // The sort runs on a resolution-scaled copy built with 1000, not on the whirl's output at
        // its own size.
        Filter scaling = ScaledImage.createResolutionScaling(whirl, 1000);
        Filter sort = PixelSortedImage.create(scaling, 10f);
        Filter unwhirl = WhirlGL.create(sort, 0, 0, 3f, -10f, 0f);
        return unwhirl;
    }

    /**
     * The gradient used as the mask is built independently of the camera source. The sorted branch
     * and the untouched `preFilter` both come from the same source filter.
     */
    public static Filter makeWaterfall(MirrorModel model) {
        Filter linear = LinearGradientGL.create(Color.WHITE, Color.BLACK, (float) Math.PI / 2, 7f);
        Filter scaling = ScaledImage.createResolutionScaling(model.preFilter, 800);
        scaling = PixelSortedImage.create(scaling, 11f);
        // After sorting at the 800 setting, the result is passed through the max-round upscale
        // before blending.
        scaling = ScaledImage.createMaxRoundUpscale(scaling);
        // `MaskBlend.create` receives the sorted image, the original `preFilter` and the gradient.
        // The gradient thus decides how the two versions mix across the frame.
        Filter blend = MaskBlend.create(scaling, model.preFilter, linear);
        return blend;
    }

    public static Filter makeSimpleKaleidoscope(MirrorModel model) {
        Filter kalei = KaleidoscopeGL.create(model.preFilter, 6f);
        kalei.setArg("source", model.preFilter);
        // `Math.PI / 12` is passed to `Constant` as a double here, whereas the positional create
        // calls elsewhere in the class cast their angles to float.
        kalei.setArg("tex_angle", new Constant(Math.PI / 12));
        kalei.setArg("tex_x", new Constant(-0.5f));
        kalei.setArg("tex_y", new Constant(0f));
        kalei.setArg("tex_scale", new Constant(1.75f));
        kalei.setArg("aspect_ratio", new Constant(1.0f));
        return kalei;
    }

    public static Filter makeSimpleHexKaleidoscope(MirrorModel model) {
        // Created with a single value of 1. Placement, offsets, view scale and aspect ratio are
        // then all overwritten by name, so later edits must go through these `setArg` calls.
        Filter hexKaleidoscope = HexKaleidoscopeGL.create(model.preFilter, 1f);
        hexKaleidoscope.setArg("tex_angle", new Constant(-Math.PI / 12));
        hexKaleidoscope.setArg("x", new Constant(0f));
        hexKaleidoscope.setArg("y", new Constant(0f));
        hexKaleidoscope.setArg("offset_x", new Constant(0f));
        hexKaleidoscope.setArg("offset_y", new Constant(0f));
        hexKaleidoscope.setArg("view_scale", new Constant(5f));
        hexKaleidoscope.setArg("aspect_ratio", new Constant(1f));
        return hexKaleidoscope;
    }

    public static Filter makeKaleidoscope2(MirrorModel model) {
        // The triangle arguments are the same as in `makeTriangleTiles1`, but a separate instance
        // is built. The polar mapping and the kaleidoscope then wrap it. The angle `2f * PI / 20f`
        // equals `PI / 10`.
        Filter triangles = TriangleTilesGL.create(model.preFilter, 3.5f, 37, 16, 0, 0, 50);
        Filter polar = PolarGL.create(triangles, 0f, 0f, .5f, -47, 26, false);
        Filter kalei = KaleidoscopeGL.create(polar,
              0f - 0.15f, 0, 0,
              0, 6,
              2f * (float) Math.PI / 20f, 1.0f);
        return kalei;
    }

    public static Filter makeKaleidoscopicSpiral(MirrorModel model, int rotation) {
        // The kaleidoscope stage uses 5 instead of the 6 found in the other kaleidoscope presets,
        // and an angle of `PI / 2`.
        Filter baseKalei = KaleidoscopeGL.create(
                model.preFilter,
                -0.15f, 0, 0,
                0, 5,
                0.5f * (float) Math.PI, 2.0f);
        Filter spiral = Spiral4GL.create(baseKalei, 0f, 0f, .65f, 17, 1f, false);
        // The inner kaleidoscope is registered on the returned spiral under "kaleidoscope", in
        // addition to being the spiral's input.
        spiral.addRef("kaleidoscope", baseKalei);
        return spiral;
    }

    public static Filter makeStrangeKaleidoscope(MirrorModel model) {
        // Created with 2 instead of the 6 used by the other kaleidoscopes. Both the texture angle
        // (-π/4) and the model angle (-3π/4) are then set as double constants.
        Filter kalei = KaleidoscopeGL.create(model.preFilter, 2f);
        kalei.setArg("tex_angle", new Constant(-Math.PI / 4));
        kalei.setArg("model_angle", new Constant(-3 * Math.PI / 4));
        kalei.setArg("tex_x", new Constant(0f));
        kalei.setArg("tex_y", new Constant(-0.33f));
        kalei.setArg("tex_scale", new Constant(1f));
        kalei.setArg("aspect_ratio", new Constant(1f));
        return kalei;
    }

    public static Filter makeGlobe1(MirrorModel model) {
        Filter globe = GlobeGL.create(model.preFilter, 0, -1.75f, 1.8f, -12.5f);
        globe.setArg("dummy", 0f);

        return globe;
    }

    public static Filter makeDiscoPlanet(MirrorModel model) {
        // Reuses `makeHexTiles1` as its input, so any change to that preset also changes this one.
        // The polar mapping is applied on top of the two-pass hex tiling.
        Filter kali = makeHexTiles1(model);
        Filter polar = PolarGL.create(kali, 0f, 0f, 1f, -50f, 13f, false);
        return polar;
    }

    public static Filter makeFlowerPlanet(MirrorModel model) {
        Filter tri = TriangleTilesGL.create(model.preFilter, 18f, 10f, 8f, 0f, 0f, 0f);
        Filter polar = PolarGL.create(tri, 0f, 0f, 1f, -47, 26f, false);
        return polar;
    }

    public static Filter makeGlory(MirrorModel model, float flowerCoords, float scale) {
        // `ratio` stays 0.6 when the model gives no `Dimensions`, making the y coordinate 1.2.
        Object dimObj = model.getSourceProperty("dimensions");
        float ratio = .6f;
        if (dimObj instanceof Dimensions) {
            Dimensions dims = (Dimensions) dimObj;
            // `ratio * dims.height` is evaluated first as a float, so no integer division
            // truncates the quotient. For 1920x1080: 0.6 * 1080 = 648, then 648 / 1920 = 0.3375,
            // so 2 * ratio = 0.675. For 1080x1920: 0.6 * 1920 / 1080 ≈ 1.067.
            ratio = ratio * dims.height / dims.width;
        }
        // The flower and the ripples share their first five numeric arguments and differ only in
        // the last (0 versus 20). The fourth is `300f * flowerCoords`, so a flowerCoords of 0.5
        // gives 150.
        Filter flowered = FlowerGL.create(model.preFilter, 0f, 2f * ratio, 4f, 300f * flowerCoords, scale,
              0f);
        Filter rippled = RipplesGL.create(flowered, 0f, 2f * ratio, 4f, 300f * flowerCoords, scale, 20f);

        // The rippled image is `source` and the undistorted `preFilter` is `source2`. They are
        // mixed through a gradient from `Shapes.gradient(270, 256)`, since `90 * 3` is 270.
        MaskBlend invert = new MaskBlend();
        invert.setArg("source", rippled);
        invert.setArg("source2", model.preFilter);
        invert.setArg("source mask", Shapes.gradient(90 * 3, 256));
        invert.setArg("blend_type", new Constant("NORMAL"));
        invert.setArg("invert_area", new Constant(false));

        return invert;
    }

    public static Filter makeHexTiles2(MirrorModel model) {
        Filter hex = HexTilesGL.create(model.preFilter, 10f, 10f, 6f);
        return hex;
    }

    public static Filter makeHexTiles1(MirrorModel model) {
        // The first pass feeds the second. Only the second receives the extra offset arguments and
        // the -100 final value.
        Filter hex = HexTilesGL.create(model.preFilter, 3.5f, 0, 320);
        Filter hex2 = HexTilesGL.create(hex, 5f, 0, 16f, 10, 10, -100f);
        return hex2;
    }

    public static Filter makeSphereMap(MirrorModel model) {
        Filter sphereMap = SphereGlobeGL.create(model.preFilter, .1f, .8f, 2.5f);
        // Bare floats and a `Constants` value are passed to `setArg` here, while most presets wrap
        // values in `Constant`. Both forms compile against `Filter.setArg`.
        sphereMap.setArg("model_scale", 0.45f);
        sphereMap.setArg("aspect_ratio", 1f);
        sphereMap.setArg("balance", 100f);
        sphereMap.setArg("background_mode", Constants.SPHERE_MAP);
        return sphereMap;
    }

    public static Filter makeHexGlobe(MirrorModel model) {
        Filter hex = HexTilesGL.create(model.preFilter, 10f, 10f, 6f);
        return GlobeGL.create(hex, 0f, 0f, .95f, -30);
    }

    public static Filter makeConcentricCircles(MirrorModel model) {
        // Configured entirely by `setArg` after construction. `count` is given as an int
        // `Constant` (5), while the other numeric settings are floats.
        Filter concentric = new ConcentricTransformImage();
        concentric.setArg("source", model.preFilter);

        concentric.setArg("type", new Constant("CIRCLE"));
        concentric.setArg("x", new Constant(0f));
        concentric.setArg("y", new Constant(0f));
        concentric.setArg("scale", new Constant(0.5f));
        concentric.setArg("shadow", new Constant(100f));
        concentric.setArg("offset_x", new Constant(0f));
        concentric.setArg("offset_y", new Constant(0f));
        concentric.setArg("size", new Constant(0.6f));
        concentric.setArg("count", new Constant(5));

        return concentric;
    }

    public static Filter makeSimpleQuadratic(MirrorModel model) {
        return MandelbrotContinuousGL.create(model.preFilter,
              2,
              1.5f, -0.5f, 0,
              2f, 0);
    }

    /**
     * The three ripple stages nest, each wrapping the previous result, so all three act on one
     * image. They share size and strength values and differ only in their first three arguments:
     * centre x, centre y and the third value.
     */
    public static Filter makePuddle(MirrorModel model) {
        Filter ripple = model.preFilter;
        ripple = RipplesGL.create(ripple, -0.525f, -0.3f, 0.8f, 24f, 80f, 100f);
        ripple = RipplesGL.create(ripple, 0.6f, -0.525f, 0.65f, 24f, 80f, 100f);
        ripple = RipplesGL.create(ripple, -0.075f, 0.75f, 0.85f, 24f, 80f, 100f);
        return ripple;
    }

    public static Filter makeFlashback(MirrorModel model) {
        Filter ripple = RipplesGL.create(model.preFilter, 0f, 0f, 2.5f, 35f, 100f, -58f);
        // The colour adjustment takes the rippled image as input. It is the outermost stage, so
        // its settings apply on top of the distortion.
        Filter color = ColorAdjustGL.create(ripple, 0f, 0f, 0f, 2f, -75f, 0f, 75f, 60f, 0f);
        return color;
    }

    public static Filter makeRainGlass(MirrorModel model) {
        // The converter is keyed to "model_scale". It replaces a fixed number as the blur's
        // `radius` argument.
        ScaleToRadiusConverterForBlur converterForBlur = ScaleToRadiusConverterForBlur.create("model_scale");
        // The blur starts with intensity 4, and its `radius` is then bound to the converter.
        Filter blurredSource = GaussianBlurTwoPass3.createWithIntensity(model.preFilter, 4f);
        blurredSource.setArg("radius", converterForBlur);

        // The drops stage receives two inputs: the sharp `preFilter` and its blurred copy.
        Filter drops = DropsGL.create(model.preFilter, blurredSource,
              20f, 80f, 20f, 10f, 25f);
        // `radius_variability` is set by name after creation rather than passed to `create`.
        drops.setArg("radius_variability", 80f);

        drops.addRef("blur", blurredSource);
        drops.addRef("converter", converterForBlur);

        return drops;
    }

    public static Filter makeGlassMarble(MirrorModel model) {
        float scale = .8f;

        // If the model reports no `Dimensions`, `scale` stays 0.8 and both resizing and cropping
        // are skipped.
        Object dims = model.getSourceProperty("dimensions");
        if (dims instanceof Dimensions) {
            Dimensions d = (Dimensions) dims;
            int minD = Math.min(d.width, d.height);
            // Computes `min(width, height) / height * 0.8` in float. A 1920x1080 image keeps 0.8,
            // and a 1080x1920 image gets 1080 / 1920 * 0.8 = 0.45.
            scale = (float) minD / d.height * scale;
        }

        Filter imageFilter = GlobeGL.create(model.preFilter, 0f, 0f, scale, 100f);

        // A square of side `min(width, height)` is centred, and all four crop values are divided
        // by the width. For 1920x1080: x1 = 960 - 540 = 420 and x2 = 1500, giving 0.21875 and
        // 0.78125. Equal sides skip both branches, so a square image is left uncropped.
        if (dims instanceof Dimensions) {
            Dimensions d = (Dimensions) dims;
            if (d.width > d.height) {
                // wider than taller, make square by cutting some off the sides
                int x1 = (d.width / 2) - ((d.height / 2));
                int y1 = 0;
                int x2 = x1 + d.height;
                int y2 = d.height;
                float div = d.width;
                Filter cropped = new CroppedImage();
                cropped.setArg("source", imageFilter);
                cropped.setArg("x1", new Constant(x1 / div));
                cropped.setArg("y1", new Constant(y1 / div));
                cropped.setArg("x2", new Constant(x2 / div));
                cropped.setArg("y2", new Constant(y2 / div));
                imageFilter = cropped;

            } else if (d.height > d.width) {
                // taller than wide, make square by cutting some off the top/bottom
                int x1 = 0;
                int y1 = (d.height / 2) - ((d.width / 2));
                int x2 = d.width;
                int y2 = y1 + d.width;
                float div = d.width;
                Filter cropped = new CroppedImage();
                cropped.setArg("source", imageFilter);
                cropped.setArg("x1", new Constant(x1 / div));
                cropped.setArg("y1", new Constant(y1 / div));
                cropped.setArg("x2", new Constant(x2 / div));
                cropped.setArg("y2", new Constant(y2 / div));
                imageFilter = cropped;
            }
        }

        // Rotation happens after the crop and before colour adjustment, so the adjustment acts on
        // the rotated square.
        Rotate rotate = new Rotate();
        rotate.setArg("source", imageFilter);
        rotate.setArg("angle_in_degrees", new Constant(180));

        Filter color = ColorAdjustGL.create(rotate, 0, 0,
              12f, 12f, 0f, 0f, 35f, 40f, 0f);

        return color;
    }

    public static Filter makeOily(MirrorModel model) {
        Filter source = model.preFilter;
        // The fractal is rendered over a black-to-white gradient instead of the camera source.
        Filter gradient = LinearGradientGL.create(Color.BLACK, Color.WHITE, 0f);
        Filter mendelbrot = MandelbrotContinuousGL.create(gradient,
              23, 0.3939346f, -1.490063f, 0.39249492f,
              2f,
              65.7354f);
        mendelbrot.setArg("intensity", 26.149452f);

        // The fractal output serves as the displacement map for the source image. It is also
        // registered on the result under "displacement".
        Filter displaced = DisplacementMapGL.create(source, mendelbrot, 15f);
        displaced.addRef("displacement", mendelbrot);

        return displaced;
    }

    /**
     * The chain is a colour inversion stage, then a `MirrorImage` at 0.75, then a second colour
     * adjustment. Only that last stage receives a mask, a gradient from `Shapes.gradient(90, 2)`.
     */
    public static Filter makeNegativeMirror(MirrorModel model) {
        Filter negative = ColorAdjustGL.create(model.preFilter,
              0f, 0f, 0f, 0f, -100f, 0f,
              0f, 0f, 0f);

        Filter mirror = MirrorImage.create(negative, 0.75f, false);

        Filter darker = ColorAdjustGL.create(mirror,
              0f, 0f, 0f, -200f, 0f, 0f,
              0f, 0f, 0f);

        darker.setArg("source mask", Shapes.gradient(90f, 2));
        darker.setArg("blend_type", new Constant("NORMAL"));
        darker.setArg("invert_area", new Constant(false));

        return darker;
    }

    public static Filter makeNausea(MirrorModel model) {
        // Unlike the other whirl calls in this class, this one uses the four-value overload.
        Filter whirl = WhirlGL.create(model.preFilter, 0f, 0f, 2.25f, 3f);

        return whirl;
    }

    public static Filter makePlanet1(MirrorModel model) {
        Filter polar = PolarGL.create(model.preFilter, 0f, 0f, 1f, -55f, 0f, true);
        return polar;
    }

    public static Filter makePlanet2(MirrorModel model) {
        // Rebuilds the same polar stage as `makePlanet1` instead of calling it. The two presets
        // must be edited together if they are to stay alike below the stretch.
        Filter polar = PolarGL.create(model.preFilter, 0f, 0f, 1f, -55f, 0f, true);
        return StretchGL.create(polar, 0f, 0f, 0.2f, 46f, 0);
    }

    public static Filter makePerspective(MirrorModel model) {
        // The last stage, named `ripple`, is a colour adjustment of the perspective tiling, not a
        // ripple distortion.
        Filter perspective = RectTilesGL.create(model.preFilter, 0f, 0f, 1f, 0f, 0f, 0f, 0.2f, 0.7f);

        Filter ripple = ColorAdjustGL.create(perspective, 0f, 0f, 17f, 14f, 0f, 0f, 40f, 40f, 0f);

        return ripple;
    }

    public static Filter makePokerCard(MirrorModel model) {
        String rank;
        // `nextInt(3)` returns 0, 1 or 2, and the default branch takes 2. Each of KING, QUEEN and
        // JACK is picked with equal chance, and `rank` is assigned on every path.
        switch (RND.nextInt(3)) {
            case 0:
                rank = "KING";
                break;
            case 1:
                rank = "QUEEN";
                break;
            default:
                rank = "JACK";
                break;
        }

        String suit;
        // `nextInt(4)` gives 0 to 3, and 3 falls to CLUBS through the default branch. Each suit is
        // equally likely.
        switch (RND.nextInt(4)) {
            case 0:
                suit = "SPADES";
                break;
            case 1:
                suit = "DIAMONDS";
                break;
            case 2:
                suit = "HEARTS";
                break;
            default:
                suit = "CLUBS";
                break;
        }

        if ("HEARTS".equals(suit)) {
        } else if ("DIAMONDS".equals(suit)) {
        }

        Filter symmetry = CentralSymmetryGL.create(model.preFilter, (float) Math.PI / 4, 0);
        // `5f / 7` is computed in float, about 0.714.
        symmetry.setArg("aspect_ratio", 5f / 7);
        // The card border wraps the symmetry stage, which is also registered under "split" on the
        // returned card.
        Filter card = PokerBorder.create(symmetry, rank, suit, 0.13f)
              .addRef("split", symmetry);

        return card;
    }

    public static Filter makeExplosion(MirrorModel model) {
        Filter triangles = new RandomTriangleImage();
        // The random triangles are generated at a fixed 1600x1600 whatever the source size. They
        // become the displacement map for the source before the final stretch.
        triangles.setArg("width", 1600);
        triangles.setArg("height", 1600);

        Filter displaced = DisplacementMapGL.create(model.preFilter, triangles, 15f, 2f);

        Filter stretch = StretchGL.create(displaced, 0f, 0f, .2f, 22.5f, 0f);

        return stretch;
    }

    public static Filter makeVignettedMarble(MirrorModel model) {
        // The circle mask is built first, attached as `source mask` with `INTENSITY_BLEND`, and
        // also registered under "mask".
        Filter mask = Shapes.circle(0.25f, 0.75f, true);

        Filter marble = MarbleGL.create(model.preFilter, 40f, 3.33f, 5);
        marble.setArg("source mask", mask);
        marble.setArg("blend_type", "INTENSITY_BLEND");
        marble.addRef("mask", mask);

        return marble;
    }

    public static Filter makeRadialBumps(MirrorModel model, float flowerCoords, float scale) {
        // Shares its flower and ripple arguments with `makeGlory`, except that the centre is fixed
        // at (0, 0) and the final values are -35 and -10. There is no mask blend back to the
        // source.
        Filter flowered = FlowerGL.create(model.preFilter, 0f, 0f, 4f, 300f * flowerCoords, scale, -35f);
        Filter rippled = RipplesGL.create(flowered, 0f, 0f, 4f, 300f * flowerCoords, scale, -10f);
        return rippled;

    }

    public static Filter make3DLocal(MirrorModel model) {
        // The circle acts as the height map's source mask. The intensity is a `BoundedFloat`
        // starting at 16 with bounds 0 and 100, replacing the 16 given to `create`.
        Filter cir = Shapes.circle(1f, 1.6f, false);
        Filter bump = HeightMapGL.create(model.preFilter, 0, 0, 1, 16f);
        BoundedFloat intensity = BoundedFloat.create("intensity", new Constant(16f), 0, 100);
        bump.setArg("source mask", cir);
        bump.setArg("blend_type", new Constant("INTENSITY_BLEND"));
        bump.setArg("intensity", intensity);
        // `addRef` returns an object that supports chaining, so both the mask and the intensity
        // value are registered in one statement.
        bump.addRef("mask", cir).addRef("intensity", intensity);

        return bump;
    }

    public static Filter make3D1(MirrorModel model) {
        // Two intensity values, both named "intensity", are made for different stages. The height
        // map gets a `FloatIdentity` holding 26, and the cube gets a `BoundedFloat` holding 1 with
        // bounds 0 to 100.
        FloatIdentity intensity = FloatIdentity.create("intensity", new Constant(26f));
        BoundedFloat postIntensity = BoundedFloat.create("intensity", new Constant(1f), 0, 100);
        Filter bump = PlanarHeightMapGL.create(model.preFilter, 0, 0, 1,
              26f, 5);
        bump.setArg("intensity", intensity);
        Filter avgCube = AvgCubeGL.create(bump, 0f, 0f, 1f, 1f);
        avgCube.setArg("intensity", postIntensity);
        // The height-map stage and the bounded post-intensity are registered on the returned cube.
        // The `FloatIdentity` is reached only through the height map's argument.
        avgCube.addRef("3D", bump).addRef("post", postIntensity);
        return avgCube;
    }

    public static Filter make3D2(MirrorModel model) {
        // The height map uses 16 and 15 here against 26 and 5 in `make3D1`. A stretch follows, and
        // the height map is registered on it under "3D".
        Filter bump = PlanarHeightMapGL.create(model.preFilter, 0, 0, 1,
              16f, 15);
        Filter stretch = StretchGL.create(bump, 0f, 0f, 0.3f, 18f, 20f);
        stretch.addRef("3D", bump);
        return stretch;
    }

    public static Filter make3D3(MirrorModel model) {
        Filter cubed = HeightMapShadowedGL.create(model.preFilter, 0, 0, 1,
              7f);
        // The bounded intensity starts at 5 with bounds 0 to 100, replacing the 7 given to
        // `create`.
        BoundedFloat intensity = BoundedFloat.create("intensity", new Constant(5f), 0, 100);
        cubed.setArg("intensity", intensity);
        cubed.setArg("light_source_distance", .45f);
        cubed.setArg("light_source_angle_x", 0f);
        cubed.setArg("light_source_angle_y", 0f);
        cubed.setArg("gamma", 0f);

        Filter color = ColorAdjustGL.create(cubed, 0, 0,
              13f, 18f, -6f, 0f, 0f, 0f, 0f);

        // Both the bounded intensity and the shadowed height map are registered on the outermost
        // colour stage.
        color.addRef("intensity", intensity).addRef("3D", cubed);

        return color;
    }

    public static Filter makeBorderKaleidoscope(MirrorModel model) {
        // These texture settings match `makeStrangeKaleidoscope` except for the 6 at creation, the
        // -π/12 angle and the missing model angle. Its output is then blended over the source.
        Filter kalei = KaleidoscopeGL.create(model.preFilter, 6f);
        kalei.setArg("tex_angle", new Constant(-Math.PI / 12));
        kalei.setArg("tex_x", new Constant(0f));
        kalei.setArg("tex_y", new Constant(-0.33f));
        kalei.setArg("tex_scale", new Constant(1f));
        kalei.setArg("aspect_ratio", new Constant(1f));

        MaskBlend invert = new MaskBlend();
        invert.setArg("source", kalei);
        invert.setArg("source2", model.preFilter);
        // The mask is a radial gradient from `Shapes.radialGradient(2, 1.10f, true)`. The
        // kaleidoscope is `source` and the original `preFilter` is `source2`.
        invert.setArg("source mask", Shapes.radialGradient(2, 1.10f, true));
        invert.setArg("blend_type", new Constant("NORMAL"));
        invert.setArg("invert_area", new Constant(false));

        return invert;
    }

    /**
     * Kaleidoscope blended over the source through a stepped, kaleidoscoped gradient mask.
     */
    public static Filter makeBorderKaleidoscope3(MirrorModel model) {
        Filter kalei = KaleidoscopeGL.create(model.preFilter,
              -0.5f, 0.f, 0.f,
              0.f, 6f, 0.2617994f, 1.75f);

        MaskBlend m = new MaskBlend();
        m.setArg("source", kalei);
        m.setArg("source2", model.preFilter);
        // The mask is built in order: a 270 gradient, then stepped by `discreteGradientify` with
        // 18, then passed to `kaleidoscopify`. Reordering the steps gives a different mask.
        Filter grad = Shapes.gradient(270f, 2);
        grad = Shapes.discreteGradientify(grad, 18f);
        grad = Shapes.kaleidoscopify(grad, 6, 4.241593f, 1.65f);
        m.setArg("source mask", grad);
        m.setArg("blend_type", new Constant("NORMAL"));
        m.setArg("invert_area", new Constant(false));

        return m;
    }

    public static Filter makeBumpedGlass1(MirrorModel model) {
        Filter cube = DoubleSineGL.create(model.preFilter, 0f, 0f, 0.0022f, 20f, 0f);
        return cube;
    }

    public static Filter makeBlackAndWhite(MirrorModel model) {
        Filter adjusted = ColorAdjustGL.create(model.preFilter, 0f, 0f, 5f, 12f, -100f, 0f, 35f, 0f, 0f);
        return adjusted;
    }

    public static Filter makePeripheralHueShift(MirrorModel model) {
        // The hue shift is the sixth argument (-90). The shifted image is then mixed back with the
        // original through `Shapes.circle(1f, 1.4f, true)`.
        Filter shifted = ColorAdjustGL.create(model.preFilter, 0f, 0f, 0f, 0f, 0f, -90f, 0f, 0f, 0f);

        MaskBlend blend = new MaskBlend();
        blend.setArg("source", shifted);
        blend.setArg("source2", model.preFilter);
        blend.setArg("source mask", Shapes.circle(1f, 1.4f, true));
        blend.setArg("blend_type", new Constant("NORMAL"));
        blend.setArg("invert_area", new Constant(false));

        return blend;
    }

    public static Filter makeSaturatedSquare(MirrorModel model) {
        Filter bg = model.preFilter;

        // Uses the same centred-square crop as `makeGlassMarble`, but here it acts on the source
        // before colour adjustment. Without `Dimensions` the uncropped `preFilter` is used.
        Object dims = model.getSourceProperty("dimensions");
        if (dims instanceof Dimensions) {
            Dimensions d = (Dimensions) dims;
            if (d.width > d.height) {
                // wider than taller, make square by cutting some off the sides
                int x1 = (d.width / 2) - ((d.height / 2));
                int y1 = 0;
                int x2 = x1 + d.height;
                int y2 = d.height;
                float div = d.width;
                Filter cropped = new CroppedImage();
                cropped.setArg("source", bg);
                cropped.setArg("x1", new Constant(x1 / div));
                cropped.setArg("y1", new Constant(y1 / div));
                cropped.setArg("x2", new Constant(x2 / div));
                cropped.setArg("y2", new Constant(y2 / div));
                bg = cropped;

            } else if (d.height > d.width) {
                // taller than wide, make square by cutting some off the top/bottom
                int x1 = 0;
                int y1 = (d.height / 2) - ((d.width / 2));
                int x2 = d.width;
                int y2 = y1 + d.width;
                float div = d.width;
                Filter cropped = new CroppedImage();
                cropped.setArg("source", bg);
                cropped.setArg("x1", new Constant(x1 / div));
                cropped.setArg("y1", new Constant(y1 / div));
                cropped.setArg("x2", new Constant(x2 / div));
                cropped.setArg("y2", new Constant(y2 / div));
                bg = cropped;
            }
        }

        Filter adj = ColorAdjustGL.create(bg, 0f, 0f, 0f, 12f, 7f, -10f, 35f, 0f, 0f);
        // Configured entirely through `setArg`. The second shape uses scale 1.05 against 1 for the
        // first, and of the four flip flags only `flip_x1` is true.
        Filter mirrored = new CutoutMirrorImage();
        mirrored.setArg("source", adj);
        mirrored.setArg("type", new Constant("RECTANGLE"));
        mirrored.setArg("x1", new Constant(0f));
        mirrored.setArg("y1", new Constant(0f));
        mirrored.setArg("scale1", new Constant(1f));
        mirrored.setArg("x2", new Constant(0f));
        mirrored.setArg("y2", new Constant(0f));
        mirrored.setArg("scale2", new Constant(1.05f));
        mirrored.setArg("flip_x1", new Constant(true));
        mirrored.setArg("flip_y1", new Constant(false));
        mirrored.setArg("flip_x2", new Constant(false));
        mirrored.setArg("flip_y2", new Constant(false));
        mirrored.setArg("shadow", new Constant(50f));
        mirrored.setArg("offset_x", new Constant(0f));
        mirrored.setArg("offset_y", new Constant(0f));
        mirrored.setArg("size", new Constant(0.9f));

        return mirrored;
    }

    public static Filter makeRectTiles3(MirrorModel model) {
        Filter flat = RectTilesGL.create(model.preFilter, 1f, 1f, 3f, 45f, 45f, 0, 0, 0);
        return flat;
    }

    public static Filter makeJulia2(MirrorModel model) {
        // `makeJulia` and `makeJulia2` differ only in their third and fourth numeric arguments.
        // Both override `intensity` with 25 after creation.
        Filter julia = MandelbrotContinuousGL.create(model.preFilter,
              2, 8f, 0.5468034f, -0.13234088f,
              2f, 100f);
        julia.setArg("intensity", 25f);

        return julia;

    }

    public static Filter makeJulia(MirrorModel model) {
        Filter julia = MandelbrotContinuousGL.create(model.preFilter,
              2, 8f, -0.9414778f, -0.7626572f,
              2f, 100f);
        julia.setArg("intensity", 25f);

        return julia;

    }

    public static Filter makeMarble(MirrorModel model) {
        Filter marble = MarbleGL.create(model.preFilter, 40f, 3.33f, 5);
        return marble;
    }

    public static Filter makeKaleidOffset(MirrorModel model) {
        // Created with 20, then its texture scale, aspect ratio and offset are set by name. The
        // sphere wraps it and has its `reflectivity` set to 25.
        Filter kalei = HexKaleidoscopeGL.create(model.preFilter, 20f);
        kalei.setArg("tex_scale", 0.1f);
        kalei.setArg("aspect_ratio", 0.8f);
        kalei.setArg("offset", 16f);

        Filter sphere = SphereGL.create(kalei, 0f, 0f, 1f);
        sphere.setArg("reflectivity", 25f);

        return sphere;
    }

    public static Filter makeSuperPinch(MirrorModel model) {
        // A single bump stage on the source. The negative fourth argument, -34, is what sets it
        // apart from a plain bump.
        Filter bump = BumpGL.create(model.preFilter, 0f, 0f, 1.15f, -34f, 0f);

        return bump;
    }
}
