/*
 * Builds GPU shader filters that draw a shape pattern over a source image, chosen by the "mode"
 * argument. Inside the shape, the filter either shifts the image or changes its color separately
 * from the area outside. The mode string selects a Mode from the shared modes map, falling back to
 * STRIPES1. That Mode supplies both the shader source and the program uid, so the two lookups must
 * stay in step. completeProgram turns the numeric arguments into the uniforms declared in the
 * program template. The companion factories build ready-made argument sets for the DISPLACEMENT
 * and COLOR_ADJUST styles.
 */
package com.bravotec.paplib.filter.shapes

import android.graphics.Color

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.shapes.modes.Border
import com.bravotec.paplib.filter.shapes.modes.Circle
import com.bravotec.paplib.filter.shapes.modes.CircleBorder
import com.bravotec.paplib.filter.shapes.modes.CircleInsideBorder
import com.bravotec.paplib.filter.shapes.modes.ConcentricCircles
import com.bravotec.paplib.filter.shapes.modes.ConcentricSquares
import com.bravotec.paplib.filter.shapes.modes.EqTriangle
import com.bravotec.paplib.filter.shapes.modes.EqTriangleBorder
import com.bravotec.paplib.filter.shapes.modes.EqTriangleInsideBorder
import com.bravotec.paplib.filter.shapes.modes.EqTriangleSubDivided
import com.bravotec.paplib.filter.shapes.modes.FalloffCircle
import com.bravotec.paplib.filter.shapes.modes.Flower
import com.bravotec.paplib.filter.shapes.modes.Gear
import com.bravotec.paplib.filter.shapes.modes.GradientCheckerboard
import com.bravotec.paplib.filter.shapes.modes.LineGradient
import com.bravotec.paplib.filter.shapes.modes.Lotus
import com.bravotec.paplib.filter.shapes.modes.Polygon
import com.bravotec.paplib.filter.shapes.modes.PolygonBorder
import com.bravotec.paplib.filter.shapes.modes.QuadraticLineGradient
import com.bravotec.paplib.filter.shapes.modes.Sierpinski
import com.bravotec.paplib.filter.shapes.modes.SmoothStar
import com.bravotec.paplib.filter.shapes.modes.Split
import com.bravotec.paplib.filter.shapes.modes.SquareGrid
import com.bravotec.paplib.filter.shapes.modes.Star
import com.bravotec.paplib.filter.shapes.modes.Stripes1
import com.bravotec.paplib.filter.shapes.modes.TriCircle
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.TypedFunction3

import java.util.HashMap

/**
 * A geometric GL filter whose shader tests each output position against a shape through isInside.
 * The w component of that result weights how strongly the effect applies at that position.
 */
class ShapesGL : ImageGeomTransformGL() {

    override fun getName() = "displacement_shapes_gl"
    override fun doInverseModelTransform(): Boolean = true
    override fun isIntensityBlendable(): Boolean = true

    /**
     * Reads each argument with its default and converts the color sliders into shader factors. It
     * then registers every uniform by the exact name the GLSL template declares. A name that does
     * not match would leave that uniform unset in the shader.
     */
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val dampening = Filter.getFloat("dampening", args, 0f)
        val count = Filter.getFloat("count", args, 4f)
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        val regularity = Filter.getFloat("regularity", args, 100f)
        val brightness = Filter.getInt("brightness", args, 0).toFloat()
        val brightness2 = Filter.getInt("brightness2", args, 0).toFloat()
        val contrast = Filter.getInt("contrast", args, 0).toFloat()
        val contrast2 = Filter.getInt("contrast2", args, 0).toFloat()
        val saturation = Filter.getInt("saturation", args, 0).toFloat()
        val saturation2 = Filter.getInt("saturation2", args, 0).toFloat()
        val hue = Filter.getInt("hue", args, 0).toFloat()
        val hue2 = Filter.getInt("hue2", args, 0).toFloat()
        val scale = 100f
        // Brightness is divided by 100, so 50 becomes 0.5, and the shader then computes (rgb +
        // 0.25) * 1.5. A zero value stays 0, which makes the shader skip the brightness step.
        val u_BrightnessIn = if (brightness != 0f) brightness / scale else 0.0f
        val u_BrightnessOut = if (brightness2 != 0f) brightness2 / scale else 0.0f
        // Negative contrast maps linearly onto 0..1, so -40 gives 0.6 and -100 gives 0, which
        // flattens the image to grey 0.5. Positive contrast grows by a tenth per step, so 20 gives
        // 3.0. Zero gives exactly 1.0, the value the shader treats as "no change".
        val u_ContrastIn: Float = if(contrast<0f) (contrast + scale) / scale else (1+contrast/10f)
        val u_ContrastOut: Float = if (contrast2< 0f) (contrast2 + scale) / scale else (1+contrast2/10f)
        // Negative saturation is linear, so -100 gives 0, which is full greyscale. Positive
        // saturation is quadratic, so 30 gives 1 + 900/1000 = 1.9. Zero gives 1.0, which the
        // shader skips.
        val u_SaturationIn: Float = if(saturation<0f) (saturation + scale) / scale else  (1+saturation*saturation/1000f)
        val u_SaturationOut: Float = if(saturation2<0f) (saturation2 + scale) / scale else  (1+saturation2*saturation2/1000f)
        // Hue is passed through unscaled, and the shader adds it directly to the first HSL
        // channel.
        val u_HueIn = hue
        val u_HueOut = hue2
        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
        // Regularity is inverted, so the default of 100 gives a variability of 0.
        program.add("u_Variability", 21, 100.0f - regularity)
        program.add("u_Count", 21, count)
        program.add("u_BrightnessIn", 21, u_BrightnessIn)
        program.add("u_BrightnessOut", 21, u_BrightnessOut)
        program.add("u_ContrastIn", 21, u_ContrastIn)
        program.add("u_ContrastOut", 21, u_ContrastOut)
        program.add("u_SaturationIn", 21, u_SaturationIn)
        program.add("u_SaturationOut", 21, u_SaturationOut)
        program.add("u_HueIn", 21, u_HueIn)
        program.add("u_HueOut", 21, u_HueOut)

        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))

        program.add("u_Hardness", 21, Filter.getFloat("hardness", args, 0f))

        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 0f))
        program.add("u_Separation", 21, Filter.getFloat("separation", args, 0f))
        // The default color is fully transparent, and the color-adjust shader mixes the tint by
        // its alpha. With alpha 0, the inside color is left untinted.
        program.add("u_Color1", 24, Filter.getInt("color1", args, Color.argb(0,0,0,0)).colorToFloat4())
    }

    /**
     * Returns an empty string when the mode name has no entry in modes, or when the Mode itself
     * returns null.
     */
    override fun getProgramString(args: HashMap<String, Value>, evalContext: EvalContext,
                                  passHandler: ImageTransformGL.MultiPassHandler): String {
        val mode = getString("mode", args, Shapes.STRIPES1.toString())
        val fn = modes[mode] ?: return ""

        return fn.getProgramString(args, evalContext) ?: ""
    }

    /**
     * Creates a fresh instance and lets the base class copy the child arguments into it. No state
     * beyond the arguments is carried over.
     */
    override fun copy(): Filter {
        val fn = ShapesGL()
        super.copyChildren(fn)
        return fn
    }

    /**
     * Uses the same mode lookup and default as getProgramString. It falls back to the class-wide
     * uid when the mode is unknown or its getUid returns null.
     */
    @Throws(EvalException::class)
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        val mode = getString("mode", args, Shapes.STRIPES1.toString())
        val fn = modes[mode] ?: return uid

        return fn.getUid(args) ?: uid
    }

    companion object {

        val TAG = ShapesGL::class.java.toString()
        /**
         * Generated once when the companion initializes, then shared by every ShapesGL instance as
         * the fallback program key.
         */
        internal var uid = GLUtilities.generateUid()
        /**
         * Mutable and shared by all instances, keyed by the Shapes enum's toString. SPLIT1 to
         * SPLIT4 map to mode classes whose names differ from their keys. A mode registered here
         * becomes selectable by string without any other change in this class.
         */
        var modes = hashMapOf<String,Mode>()
        /**
         * Values the factories below store in the "style" argument.
         */
        val DISPLACEMENT = "DISPLACEMENT"
        val COLOR_ADJUST = "COLOR_ADJUST"

        init {
            modes.put(Shapes.STRIPES1.toString(), Stripes1())
            modes.put(Shapes.CONCENTRIC_CIRCLES.toString(), ConcentricCircles())
            modes.put(Shapes.CONCENTRIC_SQUARES.toString(), ConcentricSquares())
            modes.put(Shapes.POLYGON.toString(), Polygon())
            modes.put(Shapes.POLYGON_BORDER.toString(), PolygonBorder())
            modes.put(Shapes.STAR.toString(), Star())
            modes.put(Shapes.SMOOTH_STAR.toString(), SmoothStar())
            modes.put(Shapes.FLOWER.toString(), Flower())
            modes.put(Shapes.LOTUS.toString(), Lotus())
            modes.put(Shapes.GEAR.toString(), Gear())
            modes.put(Shapes.EQ_TRIANGLE.toString(), EqTriangle())
            modes.put(Shapes.EQ_TRIANGLE_BORDER.toString(), EqTriangleBorder())
            modes.put(Shapes.EQ_TRIANGLE_INSIDE_BORDER.toString(), EqTriangleInsideBorder())
            modes.put(Shapes.EQ_TRIANGLE_SUBDIVIDED.toString(), EqTriangleSubDivided())
            modes.put(Shapes.CIRCLE.toString(), Circle())
            modes.put(Shapes.CIRCLE_BORDER.toString(), CircleBorder())
            modes.put(Shapes.CIRCLE_INSIDE_BORDER.toString(), CircleInsideBorder())
            modes.put(Shapes.TRI_CIRCLE.toString(), TriCircle())
            modes.put(Shapes.SIERPINSKI.toString(), Sierpinski())
            modes.put(Shapes.FALLOFF_CIRCLE.toString(), FalloffCircle())
            modes.put(Shapes.SPLIT1.toString(), Split())
            modes.put(Shapes.SPLIT2.toString(), GradientCheckerboard())
            modes.put(Shapes.SPLIT3.toString(), QuadraticLineGradient())
            modes.put(Shapes.SPLIT4.toString(), LineGradient())
            modes.put(Shapes.BORDER.toString(), Border())
            modes.put(Shapes.SQUARE_GRID.toString(), SquareGrid())
        }

        @JvmStatic
        fun createDisplacement(source: Filter?, mode: String, modelScale: Float, tx: Float, ty: Float): Filter {
            val gl = ShapesGL()
            gl.setArg("source", source)
            gl.setArg("view_x", tx)
            gl.setArg("view_y", ty)
            gl.setArg("view_angle", 0f)
            gl.setArg("view_scale", 1f)
            gl.setArg("model_x", 0f)
            gl.setArg("model_y", 0f)
            gl.setArg("model_angle", 0f)
            gl.setArg("model_scale", modelScale)
            gl.setArg("mode", mode)
            gl.setArg("style", DISPLACEMENT)
            gl.setArg("intensity", Constant(0f))
            gl.setArg("dampening", Constant(0f))
            gl.setArg("regularity", Constant(100f))
            gl.setArg("random_seed", Constant(0f))
            gl.setArg("thickness", Constant(10f))
            gl.setArg("separation", Constant(30f))
            gl.setArg("count", Constant(4f))
            return gl
        }

        @JvmStatic
        fun createColorAdjust(source: Filter?, mode: String, modelScale: Float, tx: Float, ty: Float): Filter {
            val gl = ShapesGL()
            gl.setArg("source", source)
            gl.setArg("model_x", tx)
            gl.setArg("model_y", ty)
            gl.setArg("model_angle", 0f)
            gl.setArg("model_scale", modelScale)
            gl.setArg("mode", mode)
            gl.setArg("color1", Color.argb(0,0,0,0))
            gl.setArg("style", COLOR_ADJUST)
            gl.setArg("intensity", Constant(0f))
            gl.setArg("regularity", Constant(100f))
            gl.setArg("random_seed", Constant(0f))
            gl.setArg("thickness", Constant(10f))
            gl.setArg("separation", Constant(30f))
            gl.setArg("count", Constant(6f))
            gl.setArg("brightness", Constant(0f))
            gl.setArg("contrast", Constant(0f))
            gl.setArg("saturation", Constant(0f))
            gl.setArg("hue", Constant(0f))
            gl.setArg("brightness2", Constant(0f))
            gl.setArg("contrast2", Constant(0f))
            gl.setArg("saturation2", Constant(0f))
            gl.setArg("hue2", Constant(0f))
            gl.setArg("hardness", Constant(50f))
            return gl
        }

        @JvmStatic
        fun createBrightnessAdjust(source: Filter?, mode: String, modelScale: Float, tx: Float, ty: Float, brightnessIn: Float, brightnessOut: Float): Filter {
            val filter = createColorAdjust(source, mode, modelScale, tx, ty)
            filter.setArg("brightness", brightnessIn)
            filter.setArg("brightness2", brightnessOut)
            return filter
        }

        @JvmStatic
        fun createContrastAdjust(source: Filter?, mode: String, modelScale: Float, tx: Float, ty: Float, contrastIn: Float, contrastOut: Float): Filter {
            val filter = createColorAdjust(source, mode, modelScale, tx, ty)
            filter.setArg("contrast", contrastIn)
            filter.setArg("contrast2", contrastOut)
            return filter
        }

        @JvmStatic
        fun createSaturationAdjust(source: Filter?, mode: String, modelScale: Float, tx: Float, ty: Float, saturationIn: Float, saturationOut: Float): Filter {
            val filter = createColorAdjust(source, mode, modelScale, tx, ty)
            filter.setArg("saturation", saturationIn)
            filter.setArg("saturation2", saturationOut)
            return filter
        }

        @JvmStatic
        fun createHueAdjust(source: Filter?, mode: String, modelScale: Float, tx: Float, ty: Float, hueIn: Float, hueOut: Float): Filter {
            val filter = createColorAdjust(source, mode, modelScale, tx, ty)
            filter.setArg("hue", hueIn)
            filter.setArg("hue2", hueOut)
            return filter
        }

        /**
         * Displacement shader style. dampening scales the effect by distance from the origin. With
         * u_Dampening -50 at length 0.5, it gives 1 - 0.25 = 0.75. With +50 at length 0.5, it also
         * gives 1 - 0.5 * 0.5 = 0.75. Lengths above 1 are clamped. The texture coordinate mixes
         * the untouched position with the view-transformed one by inside.w * dampening. A cheaper
         * path is taken when w is exactly 0 or 1 and there is no dampening.
         */
        var shapeTransformed =
                """
vec4 shape(vec2 pos, vec2 outPos) {
    float dampening = 1.0;
    if (u_Dampening<0.0) dampening = 1.0 + u_Dampening*0.01 * min(1.0, length(pos));
    else if (u_Dampening>0.0) dampening = 1.0 - u_Dampening*0.01 * (1.0-min(1.0, length(pos)));

    vec2 shapePos = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec4 inside = isInside(shapePos);

    vec2 u;
    if (inside.w==0.0 && dampening==1.0) {
        u = pos;
    }
    else if (inside.w==1.0 && dampening==1.0) {
        u = (u_ViewTransform * vec3(pos, 1.0)).xy;
    }
    else {
        u = mix(pos, (u_ViewTransform * vec3(pos, 1.0)).xy, inside.w * dampening);
    }

    return texture2D(u_Tex0, proj0(u));

}
            """

        /**
         * Color-adjust shader style. It samples the source once at the untransformed position and
         * adjusts it twice. The inside uses the In uniforms plus the u_Color1 tint, and the
         * outside uses the Out uniforms with no tint. The two results are blended by inside.w, so
         * fractional w gives a soft edge. Adjustments apply in order: brightness, contrast,
         * saturation, then hue.
         */
        var shapeColorAdjusted =
            """
#include hsl

vec4 adjustColor(vec4 color, float brightness, float contrast, float saturation, float hueShift, vec4 tint) {
    if (brightness!=0.0) {
        color.rgb = (color.rgb + brightness*0.5) * (1.0+brightness);
    }
	if (contrast!=1.0) {
	    color.rgb = (color.rgb - 0.5)*contrast + 0.5;
	}
    if (saturation!=1.0) {
        float grey = 0.2126*color.r + 0.7152*color.g + 0.0722*color.b;
        color.rgb = grey + (color.rgb-grey) * saturation;
    }
    if (hueShift!=0.0) {
        vec4 hsl = RGBtoHSL(clamp(color, 0.0, 1.0));
        hsl.r += hueShift;
        color = HSLtoRGB(hsl);
    }
    return vec4(mix(color.rgb, tint.rgb, tint.a), color.a);
}

vec4 shape(vec2 pos, vec2 outPos) {
    vec2 shapePos = (u_ModelTransform * vec3(pos, 1.0)).xy;
    vec4 inside = isInside(shapePos);
    vec4 color = texture2D(u_Tex0, proj0(pos));
    vec4 colorIn = adjustColor(color, u_BrightnessIn, u_ContrastIn, u_SaturationIn, u_HueIn, u_Color1);
    vec4 colorOut = adjustColor(color, u_BrightnessOut, u_ContrastOut, u_SaturationOut, u_HueOut, vec4(0.0, 0.0, 0.0, 0.0));
    return mix(colorOut, colorIn, inside.w);
}
            """

        /**
         * Assembles the full fragment shader from three pieces. insideCode becomes the body of
         * isInside and so must return a vec4. headerCode is placed before isInside for helper
         * declarations. shapeStyleFn must define shape(vec2, vec2), as both style strings above
         * do. When u_Antialias is 4, main averages shape at four sub-pixel offsets of plus or
         * minus 0.333 texel; otherwise it takes one sample. The result then passes through blend.
         */
        var program: TypedFunction3<String, String, String, String> = TypedFunction3 { insideCode, headerCode, shapeStyleFn ->
            """
precision highp float;
precision highp int;

#include math
#include commonvar
#include commonfun
#include random

uniform float u_Dampening;
uniform float u_Count;
uniform float u_Variability;
uniform float u_Seed;
uniform float u_Thickness;
uniform float u_Separation;

uniform float u_BrightnessIn;
uniform float u_ContrastIn;
uniform float u_SaturationIn;
uniform float u_HueIn;
uniform float u_BrightnessOut;
uniform float u_ContrastOut;
uniform float u_SaturationOut;
uniform float u_HueOut;

uniform float u_Hardness;
uniform vec4 u_Color1;

$headerCode

vec4 isInside(vec2 u) {
    $insideCode
}

$shapeStyleFn

void main() {
    vec4 outc;

    if (u_Antialias==4) {
        vec2 outPos00 = (v_OutCoordinate * u_Tex0Dim + vec2(-0.333, -0.333)) / u_Tex0Dim;
        vec2 outPos10 = (v_OutCoordinate * u_Tex0Dim + vec2(0.333, -0.333)) / u_Tex0Dim;
        vec2 outPos01 = (v_OutCoordinate * u_Tex0Dim + vec2(-0.333, 0.333)) / u_Tex0Dim;
        vec2 outPos11 = (v_OutCoordinate * u_Tex0Dim + vec2(0.333, 0.333)) / u_Tex0Dim;

        outc = (shape(outPos00, outPos00) +
            shape(outPos10, outPos10) +
            shape(outPos01, outPos01) +
            shape(outPos11, outPos11) ) * 0.25;
    }
    else {
        outc = shape(v_OutCoordinate, v_OutCoordinate);
    }

    gl_FragColor = blend(outc, v_OutCoordinate);

}"""}

    }
}
