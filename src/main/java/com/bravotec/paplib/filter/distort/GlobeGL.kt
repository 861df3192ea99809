/*
 * Passes parameters to a distortion shader loaded from the "distort_globe" program file.
 * completeProgram reads dampening, perturbation, intensity, random seed and an exponent stored
 * under the "POWER" key, and adds each as a float uniform. The companion create fixes dampening,
 * perturbation and seed at 0 and the exponent at 2, so callers choose only placement, scale and
 * intensity. Like the flower and ripple filters, it asks for the inverse model transform.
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

import java.util.HashMap

class GlobeGL : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(
            program: GLFrameBufferWorker.DefaultProgram,
            args: HashMap<String, Value>,
            outWidth: Float,
            outHeight: Float,
            evalContext: EvalContext
    ) {
        val dampening = getFloat("dampening", args, 0.0f)
        val perturbation = getFloat("perturbation", args, 0.0f)
        val intensity = getFloat("intensity", args, defaultIntensity)
        val seed = getFloat("random_seed", args, defaultIntensity)

        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, perturbation)
        program.add("u_Seed", 21, seed)
        // The key is uppercase, unlike the other argument names. create stores the exponent under
        // the same "POWER" key, so both places must change together.
        val EXPONENT = "POWER"
        val exponent = getFloat(EXPONENT, args, defaultIntensity)
        program.add("u_Power", 21, exponent)
    }

    override fun getName(): String = "globe_gl"

    override fun getProgramFileName(): String = "distort_globe"

    /**
     * One uid per class, shared by all instances whatever their arguments.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = GlobeGL()
        copyChildren(ret)
        return ret
    }

    companion object {
        val TAG = GlobeGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, scale: Float, intensity: Float): Filter {
            val globe = GlobeGL()
            globe.setArg("source", source)
            globe.setArg("model_scale", Constant(scale))
            globe.setArg("model_x", Constant(tx))
            globe.setArg("model_y", Constant(ty))
            globe.setArg("intensity", Constant(intensity))
            globe.setArg("dampening", Constant(0.0f))
            globe.setArg("perturbation", Constant(0.0f))
            globe.setArg("random_seed", Constant(0.0f))
            val EXPONENT = "POWER"
            globe.setArg(EXPONENT, Constant(2.0f))
            return globe
        }
    }
}
