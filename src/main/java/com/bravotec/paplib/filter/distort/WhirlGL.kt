/*
 * Sets up a GPU whirl distortion pass. The two create overloads store source, model placement,
 * shadows and intensity; one also sets dampening, and the other sets balance instead.
 * completeProgram reads balance, intensity and shadows back with defaults and sends them as
 * uniforms. All instances share one program uid.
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

class WhirlGL : ImageGeomTransformGL() {

    companion object {
        /**
         * Generated once per class load and returned by getProgramUid for every instance.
         */
        internal var uid = GLUtilities.generateUid()

        val TAG = WhirlGL::class.java.toString()

        @JvmStatic
        fun create(
            source: Filter?,
            tx: Float,
            ty: Float,
            scale: Float,
            intensity: Float
        ): Filter {
            val f = WhirlGL()
            f.setArg("source", source)
            f.setArg("model_scale", Constant(scale))
            f.setArg("model_x", Constant(tx))
            f.setArg("model_y", Constant(ty))
            f.setArg("shadows", 0f)
            f.setArg("intensity", Constant(intensity))
            f.setArg("dampening", Constant(0f))
            return f
        }

        /**
         * Differs from the five-argument overload by setting balance and not setting dampening.
         */
        @JvmStatic
        fun create(
            source: Filter?,
            tx: Float,
            ty: Float,
            scale: Float,
            intensity: Float,
            balance: Float
        ): Filter {
            val f = WhirlGL()
            f.setArg("source", source)
            f.setArg("model_scale", Constant(scale))
            f.setArg("model_x", Constant(tx))
            f.setArg("model_y", Constant(ty))
            f.setArg("shadows", 0f)
            f.setArg("intensity", Constant(intensity))
            f.setArg("balance", Constant(balance))
            return f
        }
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun getProgramFileName(): String {
        return "distort_whirl"
    }

    override fun getName(): String {
        return "globe_gl"
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Falls back to 0 when a filter built by the five-argument create has no balance argument.
        val balance = Filter.getFloat("balance", args, 0.0f)
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)

        program.add("u_Balance", 21, balance)
        program.add("u_Intensity", 21, intensity)
        // When shadows is missing the fallback is defaultIntensity, but both create overloads set
        // it to 0.
        val shadows = Filter.getFloat("shadows", args, defaultIntensity)
        program.add("u_Shadows", 21, shadows)
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    /**
     * The copy starts with no arguments of its own, and copyChildren is given the new instance.
     */
    override fun copy(): Filter {
        val f = WhirlGL()
        copyChildren(f)
        return f
    }
}
