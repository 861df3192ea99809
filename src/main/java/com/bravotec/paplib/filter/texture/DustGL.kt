/*
 * Defines a dust texture filter that feeds the "texture_dust" shader program with intensity and
 * seed uniforms taken from its argument map. The companion create method fills that map with a
 * source, an intensity, a zero model offset and angle with the given scale, and a zero seed.
 * completeProgram reads intensity and seed back when the program is prepared.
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

class DustGL : ImageGeomTransformGL() {

    override fun getName() = "dust_gl"

    override fun isIntensityBlendable() = true

    /**
     * The duplicate starts as a fresh DustGL, and copyChildren is handed it so the new instance
     * can be filled from this one.
     */
    override fun copy(): Filter = DustGL().also { copyChildren(it) }

    override fun getProgramFileName(): String {
        return "texture_dust"
    }

    /**
     * The args are ignored, so every DustGL reports the same companion uid.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    // Uniform type codes: 21 = float
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, getDefaultIntensity()))
        program.add("u_Seed", 21, getFloat("random_seed", args, getDefaultIntensity()))
    }

    companion object {
        val TAG: String = DustGL::class.java.toString()

        /**
         * Generated once when the companion initialises; it is a var, so code in the same module
         * can replace it.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, intensity: Float, scale: Float, count: Int): Filter {
            val filter = DustGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0f)
            // The seed is stored explicitly, so filters built here always carry a random_seed of
            // 0.
            filter.setArg("random_seed", 0f)
            return filter
        }

    }
}
