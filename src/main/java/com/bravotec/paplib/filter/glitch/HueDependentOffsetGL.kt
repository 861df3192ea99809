/*
 * Sets up the "glitch_hue_dependent_offset" shader program. The factory stores only source,
 * intensity and phase 0 before calling initLocusFields. completeProgram uploads intensity and
 * phase, each with a 0 fallback. Like HueAngledStrippes, it is intensity-blendable and requests
 * the inverse model transform, with one uid shared by all instances.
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

class HueDependentOffsetGL
    : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        // A missing intensity uploads 0, and the value is passed through unchanged, without the
        // squaring used by the grid filters.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Phase", 21, getFloat("phase", args, 0f))
    }

    override fun copy(): Filter {
        val f = HueDependentOffsetGL()
        copyChildren(f)
        return f
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    // Returns true so the base class applies the inverse model transform.
    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun getName(): String {
        return "glitch_hue_dependent_offset"
    }

    override fun getProgramFileName(): String {
        return "glitch_hue_dependent_offset"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = HueDependentOffsetGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val result = HueDependentOffsetGL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            result.setArg("phase", 0f)
            result.initLocusFields()

            return result
        }
    }
}
