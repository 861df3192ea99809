/*
 * Sets up a GPU wave distortion pass. create stores the source, model placement, intensity,
 * dampening and regularity as arguments. completeProgram later reads dampening, regularity and
 * intensity back with defaults and sends them as uniforms. All instances share one program uid.
 * copy makes a new instance and passes it to copyChildren.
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

class WaveGL : ImageGeomTransformGL() {

    companion object {

        /**
         * Generated once per class load and returned by getProgramUid regardless of args.
         */
        internal var uid = GLUtilities.generateUid()

        val TAG = WaveGL::class.java.toString()

        @JvmStatic
        fun create(
            source: Filter?,
            tx: Float,
            ty: Float,
            scale: Float,
            intensity: Float,
            regularity: Float
        ): Filter {
            val f = WaveGL()
            f.setArg("source", source)
            // Most values are wrapped in Constant, while model_angle and regularity are stored as
            // plain floats.
            f.setArg("model_scale", Constant(scale))
            f.setArg("model_angle", 0f)
            f.setArg("model_x", Constant(tx))
            f.setArg("model_y", Constant(ty))
            f.setArg("intensity", Constant(intensity))
            f.setArg("dampening", Constant(0f))
            f.setArg("regularity", regularity)
            return f
        }
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun getProgramFileName(): String {
        return "distort_wave"
    }

    override fun getName(): String {
        return "wave_gl"
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        val dampening = Filter.getFloat("dampening", args, 0.0f)
        val regularity = Filter.getFloat("regularity", args, 100f)
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        val count = Filter.getFloat("count", args, 20f)

        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
        // The shader receives variability rather than regularity, so regularity 80 sends 20, and
        // the default of 100 sends 0.
        program.add("u_Variability", 21, 100f - regularity)
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val f = WaveGL()
        copyChildren(f)
        return f
    }
}
