/*
 * Configures the glitch_chroma_offset geometric GL program. completeProgram sends only an
 * intensity uniform, while the offset comes from the model_x and model_y args that create sets,
 * with model_scale fixed at 1.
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

import kotlin.jvm.JvmStatic

class ChromaOffsetGL : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float,
                                 outHeight: Float, evalContext: EvalContext) {
        // The default here is 0f, not defaultIntensity, so a filter with no intensity arg is sent
        // 0.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
    }

    override fun copy(): Filter {
        val copy = ChromaOffsetGL()
        copyChildren(copy)
        return copy
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    /**
     * Overridden to return true for this filter.
     */
    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun getName(): String {
        return "glitch_chroma_offset"
    }

    override fun getProgramFileName(): String {
        return "glitch_chroma_offset"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = ChromaOffsetGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, tx: Float, ty: Float): Filter {
            val f = ChromaOffsetGL()
            f.setArg("source", source)
            f.setArg("intensity", intensity)
            f.setArg("model_x", tx)
            f.setArg("model_y", ty)
            f.setArg("model_scale", 1.0f)
            f.initLocusFields()
            return f
        }
    }
}
