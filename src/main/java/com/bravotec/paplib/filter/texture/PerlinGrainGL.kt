/*
 * Defines a Perlin grain texture filter for the "texture_perlin_grain" shader. completeProgram
 * reads an intensity and a count from the argument map. It sends the intensity reshaped into a
 * float uniform and the count as an int uniform. create presets the source, intensity, count and a
 * model placement where only the scale varies.
 */
package com.bravotec.paplib.filter.texture

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class PerlinGrainGL : ImageGeomTransformGL() {

    override fun getName() = "perlin_grain_gl"

    override fun isIntensityBlendable() = true

    override fun copy(): Filter = PerlinGrainGL().also { copyChildren(it) }

    override fun getProgramFileName(): String {
        return "texture_perlin_grain"
    }

    /**
     * Every PerlinGrainGL instance returns the same companion uid.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    // Uniform type codes: 21 = float, 10 = int
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        val intensity = getFloat("intensity", args, getDefaultIntensity())
        // When "count" is absent, 3 is used.
        val count = getInt("count", args, 3)
        // The intensity is squared and scaled by 0.01: 50 gives 25 and 10 gives 1. Squaring also
        // drops the sign, so -10 gives 1 as well.
        program.add("u_Intensity", 21, intensity * intensity * 0.01f)
        program.add("u_Count", 10, count)
    }

    companion object {
        val TAG: String = PerlinGrainGL::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, intensity: Float, scale: Float, count: Int): Filter {
            val filter = PerlinGrainGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            // The model offset and angle are fixed at zero, so only the scale comes from the
            // caller.
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0f)
            // Storing count here means u_Count follows the caller's value instead of the default
            // 3.
            filter.setArg("count", count)
            return filter
        }

    }
}
