/*
 * Configures a per-pixel GL program with five values read from named arguments: u_Hue, u_Hardness,
 * u_Tolerance, u_BrightnessIn and u_BrightnessOut. create stores its parameters under these names
 * and completeProgram reads them back at evaluation time. The keys in both places must match; if
 * one side is renamed, completeProgram silently uses its fallback instead.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class PerHueBrightnessGL : ImagePerPixelTransformGL() {
    companion object {
        val TAG = PerHueBrightnessGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()
        /**
         * brightnessIn is stored as brightness and brightnessOut as brightness2, and
         * completeProgram maps those to u_BrightnessIn and u_BrightnessOut.
         */
        @JvmStatic
        fun create(source: Filter?, hue: Float, brightnessIn: Float, brightnessOut: Float, tolerance: Float, hardness: Float): Filter {
            val filter = PerHueBrightnessGL()
            filter.setArg("source", source)
            filter.setArg("hue", hue)
            filter.setArg("brightness", brightnessIn)
            filter.setArg("brightness2", brightnessOut)
            filter.setArg("hardness", hardness)
            filter.setArg("tolerance", tolerance)
            return filter
        }
    }

    /**
     * Every argument falls back to 0 when absent, so a filter given only a source sends all five
     * values as 0.
     */
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Hue", 21, getFloat("hue", args, 0f))
        program.add("u_Hardness", 21, getFloat("hardness", args, 0f))
        program.add("u_Tolerance", 21, getFloat("tolerance", args, 0f))
        program.add("u_BrightnessIn", 21, getFloat("brightness", args, 0f))
        program.add("u_BrightnessOut", 21, getFloat("brightness2", args, 0f))
    }

    override fun copy(): Filter {
        val filter = PerHueBrightnessGL()
        copyChildren(filter)
        return filter
    }

    /**
     * There is one uid per class, taken from the companion, and args are ignored.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun getName() = "per_hue_brightness_gl"

    override fun isIntensityBlendable() = true

    override fun getProgramFileName() = "color_per_hue_brightness"
}
