/*
 * Configures a ripple distortion drawn by the GL geometry-transform base class using the
 * distort_ripples shader. create records the source, ring count, model scale and offset, intensity
 * and dampening. completeProgram reads dampening, intensity and count back and sends each one
 * unchanged as a float uniform. The filter also answers true to supplyInverseModelTransform and
 * isIntensityBlendable.
 */
package com.bravotec.paplib.filter.distort

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import kotlin.jvm.JvmStatic

class RipplesGL : ImageGeomTransformGL() {

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    /**
     * All instances share the companion uid, regardless of args.
     */
    override fun getProgramUid(args: java.util.HashMap<String, Value>): Long {
        return uid
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram
                                 , args: java.util.HashMap<String, Value>
                                 , outWidth: Float
                                 , outHeight: Float
                                 , evalContext: EvalContext) {
        // Missing arguments fall back to dampening 0 and count 20, while intensity uses the base
        // default.
        val dampening = getFloat("dampening", args, 0.0f)
        val intensity = getFloat("intensity", args, defaultIntensity)
        val count = getFloat("count", args, 20.0f)
        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Count", 21, count)
    }

    override fun getName(): String {
        return "ripples_gl"
    }

    override fun copy(): Filter {
        val copy = RipplesGL()
        copyChildren(copy)
        return copy
    }

    override fun getProgramFileName(): String {
        return "distort_ripples"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = RipplesGL::class.java.toString()
        /**
         * The uid is generated once when the companion initialises and is not reassigned in this
         * class.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?
                   , tx: Float
                   , ty: Float
                   , scale: Float
                   , count: Float
                   , intensity: Float
                   , dampening: Float): Filter {
            val filter = RipplesGL()
            filter.setArg("source", source)
            // count is stored as a raw float, whereas the other numeric values are wrapped in
            // Constant.
            filter.setArg("count", count)
            filter.setArg("model_scale", Constant(scale))
            filter.setArg("model_x", Constant(tx))
            filter.setArg("model_y", Constant(ty))
            filter.setArg("intensity", Constant(intensity))
            filter.setArg("dampening", Constant(dampening))
            return filter
        }
    }
}
