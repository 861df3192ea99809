/*
 * Declares a GL geometry-transform filter bound to the glitch_streak_expand shader program. Its
 * only args are the source image and the model transform stored by create. completeProgram adds no
 * uniforms of its own, so the shader receives nothing specific to this class.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

internal class StreakExpandGL : ImageGeomTransformGL() {

    companion object {
        val TAG = StreakExpandGL::class.java.toString()

        /**
         * One id for the class, which getProgramUid returns for any args.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, scale: Float): Filter {
            val filter = StreakExpandGL()
            filter.setArg("source", source)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0f)
            filter.initLocusFields()
            return filter
        }
    }

    /**
     * copyChildren fills the new instance, and create's defaults are not reapplied.
     */
    override fun copy(): Filter {
        val filter = StreakExpandGL()
        copyChildren(filter)
        return filter
    }

    override fun getName(): String = "glitch_streak_expand"

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean = true

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun getProgramFileName(): String = "glitch_streak_expand"

    /**
     * Adds no uniforms, since create stores no args beyond source and the model transform.
     */
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
    }
}
