/*
 * Drives the "distort_globe_dispersion" shader with the same uniforms as the globe filter plus
 * u_Dispersion. completeProgram reads dampening, perturbation, intensity, seed, the "POWER"
 * exponent and dispersion from the arguments, each read through getFloat with its own default, and
 * adds one float uniform per value. The filter name and the program file name are the same string.
 * create mirrors the globe factory, fixing dampening, perturbation and seed at 0 and the exponent
 * at 2, and adds the caller's dispersion.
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

class GlobeWithDispersion : ImageGeomTransformGL() {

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
        val EXPONENT = "POWER"
        val exponent = getFloat(EXPONENT, args, defaultIntensity)
        program.add("u_Power", 21, exponent)

        // Dispersion is added after the uniforms it shares with the globe filter. When it is
        // missing, getFloat is given defaultIntensity as its default, as for intensity, seed and
        // exponent.
        val dispersion = getFloat("dispersion", args, defaultIntensity)
        program.add("u_Dispersion", 21, dispersion)
    }

    override fun getName(): String = "distort_globe_dispersion"

    override fun getProgramFileName(): String = "distort_globe_dispersion"

    /**
     * Returns the uid held by this class's companion for every argument set.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = GlobeWithDispersion()
        copyChildren(ret)
        return ret
    }

    companion object {
        val TAG = GlobeWithDispersion::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, scale: Float,
                   intensity: Float, dispersion: Float): Filter {
            val globe = GlobeWithDispersion()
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
            // Dispersion is stored as a raw float, while the other numeric arguments here are
            // wrapped in Constant.
            globe.setArg("dispersion", dispersion)
            return globe
        }
    }
}
