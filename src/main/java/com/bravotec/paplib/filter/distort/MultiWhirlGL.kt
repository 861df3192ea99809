/*
 * Configures a multi-whirl distortion rendered through the GL geometry-transform base class with
 * the distort_multiwhirl shader. The three create overloads chain from most to fewest parameters.
 * The four-argument one builds the filter and zeroes balance and radius variability, the
 * five-argument one adds perturbation and a count of 3, and the seven-argument one overwrites
 * balance and radius variability. completeProgram reads these arguments back and sends five float
 * uniforms to the program.
 */
package com.bravotec.paplib.filter.distort

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

class MultiWhirlGL : ImageGeomTransformGL() {

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    /**
     * Returns the shared companion uid for any args.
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
        // balance and radius variability fall back to the base default intensity only when they
        // are missing from args. Every create overload sets both, to 0 unless the seven-argument
        // form supplies them.
        val balance      = getFloat("balance", args, defaultIntensity)
        val rvariability = getFloat("radius_variability", args, defaultIntensity)
        // variability falls back to 100 minus regularity, and regularity itself falls back to 100.
        // With neither set the value is therefore 0, and a regularity of 70 gives 30.
        val variability  = getFloat("variability", args, 100f - getFloat("regularity", args, 100f))
        val intensity    = getFloat("intensity", args, defaultIntensity)
        val perturbation = getFloat("perturbation", args, 0.0f)

        program.add("u_RadiusVariability", 21, rvariability)
        program.add("u_Variability", 21, variability)
        program.add("u_Balance", 21, balance)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, perturbation)
    }

    override fun getName(): String {
        return "multiwhirl_gl"
    }

    override fun copy(): Filter {
        val copy = MultiWhirlGL()
        copyChildren(copy)
        return copy
    }

    override fun getProgramFileName(): String {
        return "distort_multiwhirl"
    }

    companion object {
        val TAG = MultiWhirlGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        fun create(source: Filter
                   , regularity: Float
                   , intensity: Float
                   , scale: Float
                   , perturbation: Float
                   , radiusVariability: Float
                   , balance: Float): Filter {
            // Delegates to the five-argument overload, which sets balance and radius_variability
            // to 0, so the two calls below must follow it to take effect.
            val multiWhirlGL = MultiWhirlGL.create(source, regularity, intensity, scale, perturbation)
            multiWhirlGL.setArg("balance", balance)
            multiWhirlGL.setArg("radius_variability", radiusVariability)
            return multiWhirlGL
        }

        fun create(source: Filter
                       , regularity: Float
                       , intensity: Float
                       , scale: Float
                       , perturbation: Float): Filter {
            // This call resolves to the four-argument overload, whose source parameter also
            // accepts null.
            val multiWhirlGL = MultiWhirlGL.create(source, regularity, intensity, scale)
            multiWhirlGL.setArg("perturbation", perturbation)
            multiWhirlGL.setArg("count", 3)
            return multiWhirlGL
        }

        fun create(source: Filter?
                   , regularity: Float
                   , intensity: Float
                   , scale: Float): Filter {
            val multiWhirlGL = MultiWhirlGL()
            multiWhirlGL.setArg("source", source)
            multiWhirlGL.setArg("regularity", regularity)
            multiWhirlGL.setArg("intensity", intensity)
            val zero = 0.0f
            multiWhirlGL.setArg("model_x", zero)
            multiWhirlGL.setArg("model_y", zero)
            multiWhirlGL.setArg("model_angle", zero)
            multiWhirlGL.setArg("model_scale", scale)
            multiWhirlGL.setArg("balance", zero)
            multiWhirlGL.setArg("radius_variability", zero)
            return multiWhirlGL
        }
    }
}
