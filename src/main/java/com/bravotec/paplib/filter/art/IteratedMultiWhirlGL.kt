/*
 * Configures a GL image-geometry filter for the art_iterated_multiwhirl program through three
 * chained create overloads. The eight-argument form calls the six-argument form, which calls the
 * five-argument form that builds the instance and stores defaults. Each longer form then
 * overwrites the arguments it adds. completeProgram reads the stored arguments with fallbacks and
 * passes them as float uniforms, except count, which goes as an int. isIntensityBlendable returns
 * true.
 */
package com.bravotec.paplib.filter.art

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class IteratedMultiWhirlGL : ImageGeomTransformGL() {

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = IteratedMultiWhirlGL::class.java.toString()

        fun create(source: Filter,
                   count: Int,
                   regularity: Float,
                   intensity: Float,
                   scale: Float,
                   perturbation: Float,
                   radiusVariability: Float,
                   balance: Float): Filter {
            // Balance and radius variability are set after the call, replacing the zeros that the
            // five-argument form stores.
            val f = create(source, count, regularity, intensity, scale, perturbation)
            f.setArg("balance", balance)
            f.setArg("radius_variability", radiusVariability)
            return f
        }

        fun create(source: Filter, count: Int, regularity: Float, intensity: Float, scale: Float, perturbation: Float): Filter {
            val f = create(source, count, regularity, intensity, scale)
            f.setArg("perturbation", perturbation)
            // This keeps the caller's count for both longer overloads, as the five-argument
            // create does.
            f.setArg("count", count)
            return f
        }

        /**
         * The only overload whose source may be null. It stores 0 for balance, radius_variability
         * and random_seed before returning.
         */
        fun create(source: Filter?, count: Int, regularity: Float, intensity: Float, scale: Float): Filter {
            val f = IteratedMultiWhirlGL()

            f.setArg("source", source)

            f.setArg("count", count)
            f.setArg("regularity", regularity)
            f.setArg("intensity", intensity)

            f.setArg("model_x", 0.0f)
            f.setArg("model_y", 0.0f)
            f.setArg("model_angle", 0.0f)
            f.setArg("model_scale", scale)

            f.setArg("balance", 0.0f)

            f.setArg("radius_variability", 0.0f)

            // Every overload leaves random_seed at 0, and it reaches the shader as u_Seed.
            f.setArg("random_seed", 0.0f)

            return f
        }
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String = "art_iterated_multiwhirl"

    override fun getProgramFileName(): String = "art_iterated_multiwhirl"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // The getDefaultIntensity fallbacks for balance and radius variability apply only when
        // those arguments are missing, and every create overload sets both.
        val bias = Filter.getFloat("balance", args, getDefaultIntensity())
        val variable_size = Filter.getFloat("radius_variability", args, getDefaultIntensity())
        // An explicit variability argument wins. Otherwise it is 100 minus regularity, so
        // regularity 80 gives 20 and a missing regularity gives 0.
        val variability = Filter.getFloat("variability", args, 100.0f - Filter.getFloat("regularity", args, 100f))
        val intensity = Filter.getFloat("intensity", args, getDefaultIntensity())
        val perturbation = Filter.getFloat("perturbation", args, 0f)

        // uniform type codes: 10 int, 21 float
        program.add("u_RadiusVariability", 21, variable_size)
        program.add("u_Variability", 21, variability)
        program.add("u_Balance", 21, bias)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, perturbation)
        // Read as an int, with a fallback of 10 when count is absent, to match the int uniform
        // type.
        program.add("u_Count", 10, Filter.getInt("count", args, 10))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))
    }

    override fun copy(): Filter {
        val copy: Filter = IteratedMultiWhirlGL()
        copyChildren(copy)
        return copy
    }

    override fun isIntensityBlendable() = true
}
