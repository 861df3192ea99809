/*
 * Declares a public GL geometry-transform filter bound to the glitch_streak_extend shader program.
 * Create sets the source, an unrotated model transform at the origin with the given scale, the
 * given length, and a shadows value of 0. completeProgram passes length and shadows on to the
 * program as float uniforms.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class StreakExtendGL : ImageGeomTransformGL() {

    companion object {
        val TAG = StreakExtendGL::class.java.toString()

        /**
         * Shared by all instances, since getProgramUid ignores its args.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, scale: Float, length: Float): Filter {
            val filter = StreakExtendGL()
            filter.setArg("source", source)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0f)
            // Shadows start at 0 and are not a create parameter, so callers wanting another value
            // must set the arg afterwards.
            filter.setArg("shadows", 0f)
            filter.setArg("length", length)
            filter.initLocusFields()
            return filter
        }
    }

    override fun copy(): Filter {
        val filter = StreakExtendGL()
        copyChildren(filter)
        return filter
    }

    override fun getName(): String = "glitch_streak_extend"

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean = true

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun getProgramFileName(): String = "glitch_streak_extend"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        program.add("u_Shadows", 21,
                Filter.getFloat("shadows", args, 0f))
        // A missing length falls back to 0, whereas create always stores the caller's value.
        program.add("u_Length", 21,
                Filter.getFloat("length", args, 0f))

    }

}
