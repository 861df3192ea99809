/*
 * Draws a wavy border around a source image with a geometric GL program and reports how much space
 * that border adds on each side. completeProgram turns the filter's arguments into named uniforms
 * for the program named by getProgramFileName. getExternalBorders and getExternalBordersPre derive
 * the same four margins, one from evaluated Value arguments and one from PreValue arguments. The
 * companion create fills in a full argument set. copy builds a fresh instance and passes it to
 * copyChildren. getProgramUid returns one companion uid whatever the arguments.
 */
package com.bravotec.paplib.filter.border

import android.graphics.Color
import android.graphics.RectF

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.PreValue
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class SineWaveBorderGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // The colour falls back to black when "color1" is unset, and colorToFloat4 unpacks the
        // packed int into four floats for the shader.
        program.add("u_Color", 24, colorToFloat4(getInt("color1", args, Color.BLACK)))
        // Thickness is read once because it is also the fallback seed, so borders with no explicit
        // "random_seed" and equal thickness get the same seed.
        val thickness = getFloat("thickness", args, 5f)
        program.add("u_Thickness", 21, thickness)
        program.add("u_Seed", 21, getFloat("random_seed", args, thickness))
        // Regularity is inverted into variability: the default 100 gives 0, and the 80 set by
        // create gives 20.
        program.add("u_Variability", 21, 100.0 - getFloat("regularity", args, 100f))
        program.add("u_Size", 21, 20f)
    }

    @Throws(EvalException::class)
    override fun getExternalBorders(args: HashMap<String, Value>): RectF {
        // Each side defaults to "thickness" and is scaled by 0.0025, so thickness 5 gives 0.0125
        // on every side, while an explicit "left" of 40 gives 0.1 on the left only.
        val thickness = getFloat("thickness", args, 5f)
        val left = getFloat("left", args, thickness) * 0.0025f
        val right = getFloat("right", args, thickness) * 0.0025f
        val top = getFloat("top", args, thickness) * 0.0025f
        val bottom = getFloat("bottom", args, thickness) * 0.0025f
        // The RectF carries four margins rather than a rectangle, and the constructor takes them
        // in the order left, top, right, bottom.
        return RectF(left, top, right, bottom)
    }

    /**
     * Uses the same defaults and the same 0.0025 factor as getExternalBorders, so both report
     * equal margins for equal arguments.
     */
    override fun getExternalBordersPre(args: HashMap<String, PreValue>): RectF {
        val thickness = getFloatPreValue("thickness", args, 5f)
        val left = getFloatPreValue("left", args, thickness) * 0.0025f
        val right = getFloatPreValue("right", args, thickness) * 0.0025f
        val top = getFloatPreValue("top", args, thickness) * 0.0025f
        val bottom = getFloatPreValue("bottom", args, thickness) * 0.0025f
        return RectF(left, top, right, bottom)
    }

    override fun copy(): Filter {
        val result = SineWaveBorderGL()
        copyChildren(result)
        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun getName() = "sine_wave_border_gl"
    override fun getProgramFileName() = "border_sine_wave"
    override fun isIntensityBlendable() = true

    /**
     * Returns true when the base class links the pair, and also when "model_scale" is paired with
     * either "offset_x" or "offset_y".
     */
    override fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
        return super.isGeometricallyLinked(argScale, argPosition) ||
                ("model_scale" == argScale && ("offset_x" == argPosition || "offset_y" == argPosition))
    }

    companion object {

        /**
         * Shared by every instance through getProgramUid.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = SineWaveBorderGL::class.java.toString()

        /**
         * Uses identity texture placement (offsets 0, scale 1), model scale 50, seed 0 and
         * regularity 80.
         */
        fun create(source: Filter, color: Int, thickness: Float): Filter {
            val result = SineWaveBorderGL()
            result.setArg("source", source)

            result.setArg("color1", color)

            result.setArg("tex_x", 0f)
            result.setArg("tex_y", 0f)
            result.setArg("tex_scale", 1f)

            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_scale", 50f)

            result.setArg("thickness", thickness)
            result.setArg("random_seed", 0f)
            result.setArg("regularity", 80f)

            result.setArg("size", 20f)

            return result
        }
    }
}
