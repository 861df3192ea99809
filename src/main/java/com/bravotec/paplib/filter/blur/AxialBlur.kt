/*
 * Configures a blur filter that runs the blur_vignetted_axial shader program through the
 * ImageGeomTransformGL base. The create factory stores the source, a fixed model placement (x 0, y
 * 0, scale 0.7) and the caller's intensity and dampening as args. completeProgram later reads
 * those two args back from the map and binds them as uniforms. Every instance reports the same
 * program uid from the companion object, whatever args it holds.
 */
package com.bravotec.paplib.filter.blur

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class AxialBlur : ImageGeomTransformGL() {
    override fun copy(): Filter {
        val ret = AxialBlur()
        copyChildren(ret)
        return ret
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun getName(): String = "axial_blur"
    override fun getProgramFileName(): String = "blur_vignetted_axial"
    override fun isIntensityBlendable(): Boolean = true
    override fun supplyInverseModelTransform() = true

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // 21: float uniform
        program.add("u_Intensity", 21,
                Filter.getFloat("intensity", args, 0f))

        // A missing dampening arg falls back to 0, the same as intensity.
        program.add("u_Dampening", 21,
                Filter.getFloat("dampening", args, 0f))
    }

    companion object {
        /**
         * Generated once when the companion initialises; getProgramUid ignores its args and always
         * returns this value.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = AxialBlur::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, dampening: Float): Filter {
            val ret = AxialBlur()
            ret.setArg("source", source)
            ret.setArg("model_x", 0f)
            ret.setArg("model_y", 0f)
            // Only this factory shrinks the model to 0.7; the DirectionalBlur factory uses scale
            // 1.
            ret.setArg("model_scale", 0.7f)
            ret.setArg("intensity", intensity)
            ret.setArg("dampening", dampening)
            return ret
        }
    }
}
