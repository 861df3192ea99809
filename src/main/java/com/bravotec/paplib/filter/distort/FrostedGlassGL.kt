/*
 * Supplies float uniforms to a distortion shader loaded from the "distort_frostedglass" program
 * file. completeProgram reads radius variability, variability, intensity, perturbation and seed
 * from the arguments and adds one uniform for each. The three create overloads chain: the five-
 * and six-argument forms call the four-argument form, which fills in defaults, and then set
 * further arguments on top. Unlike the flower, globe and ripple filters, it does not override
 * supplyInverseModelTransform.
 */
package com.bravotec.paplib.filter.distort

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class FrostedGlassGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(
            program: GLFrameBufferWorker.DefaultProgram,
            args: HashMap<String, Value>,
            outWidth: Float,
            outHeight: Float,
            evalContext: EvalContext
    ) {

        val rv = getFloat("radius_variability", args, defaultIntensity)
        val regularity = getFloat("regularity", args, 100.0f)
        // an explicit variability overrides the one derived from regularity
        val variability = getFloat("variability", args, 100.0f - regularity)

        val glass = getFloat("intensity", args, defaultIntensity)
        val perturb = getFloat("perturbation", args, 0.0f)

        program.add("u_RadiusVariability", 21, rv)
        program.add("u_Variability", 21, variability)
        program.add("u_Intensity", 21, glass)
        program.add("u_Perturbation", 21, perturb)

        // The seed falls back to defaultIntensity when random_seed is absent, but every create
        // overload sets it to 0.
        val seed = getFloat("random_seed", args, defaultIntensity)
        program.add("u_Seed", 21, seed)
    }

    override fun getName(): String = "frosted_glass_gl"

    override fun getProgramFileName(): String = "distort_frostedglass"

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = FrostedGlassGL()
        copyChildren(ret)
        return ret
    }

    companion object {
        val TAG = FrostedGlassGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        fun create(source: Filter, regularity: Float, intensity: Float, scale: Float,
                   perturbation: Float, radiusVariability: Float): Filter {
            // Replaces the radius_variability of 0 set by the four-argument form with the caller's
            // value.
            val glass = create(source, regularity, intensity, scale, perturbation)
            glass.setArg("radius_variability", radiusVariability)
            return glass
        }

        fun create(source: Filter, regularity: Float, intensity: Float, scale: Float, perturbation: Float): Filter {
            val glass = create(source, regularity, intensity, scale)
            glass.setArg("perturbation", perturbation)
            glass.setArg("count", 3)
            return glass
        }

        /**
         * Base form: model position and angle are 0, seed 0 and radius variability 0. The numbers
         * are set as raw floats rather than wrapped in Constant.
         */
        fun create(source: Filter?, regularity: Float, intensity: Float, scale: Float): Filter {
            val glass = FrostedGlassGL()
            glass.setArg("source", source)
            glass.setArg("regularity", regularity)
            glass.setArg("random_seed", 0.0f)
            glass.setArg("intensity", intensity)
            glass.setArg("model_x", 0.0f)
            glass.setArg("model_y", 0.0f)
            glass.setArg("model_angle", 0.0f)
            glass.setArg("model_scale", scale)
            glass.setArg("radius_variability", 0.0f)
            return glass
        }
    }
}
