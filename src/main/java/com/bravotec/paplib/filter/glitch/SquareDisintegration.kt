/*
 * Builds the glitch_square_disintegration shader filter. The three create overloads chain from the
 * most arguments down to the five-argument form, which makes the instance and sets every default;
 * the longer overloads then add or overwrite args on that result. At draw time completeProgram
 * reads the args back, deriving some values from others, and uploads ten uniforms, including a
 * colour converted with colorToFloat4. All instances share one program uid.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class SquareDisintegration : ImageGeomTransformGL() {
    override fun getName() = "glitch_square_disintegration"

    override fun getProgramFileName() = "glitch_square_disintegration"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Distortion, intensity and the random seed fall back to defaultIntensity when their args
        // are missing.
        val distortion = Filter.getFloat("distortion", args, defaultIntensity)
        val variabilityInv = Filter.getFloat("regularity", args, 100f)
        // Variability defaults to the complement of regularity: regularity 30 gives variability
        // 70, and the default regularity of 100 gives 0. An explicit variability arg wins over
        // both.
        val variability = Filter.getFloat("variability", args, 100f - variabilityInv)
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        val balance = Filter.getFloat("perturbation", args, 0f)
        // The radius variability uniform is fixed at 0 here; no arg is read for it.
        val radiusVariability = 0f
        val colorBleed = Filter.getFloat("lowres_color_bleed", args, 0f)
        program.add("u_RadiusVariability", 21, radiusVariability)
        program.add("u_Variability", 21, variability)
        program.add("u_Distortion", 21, distortion)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, balance)
        program.add("u_LowResColorBleed", 21, colorBleed)
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, defaultIntensity))
        program.add("u_Dampening", 21, Filter.getFloat("dampening", args, 0f))
        program.add("u_Rotation", 21, Filter.getFloat("phase", args, 0f))
        // color1 is read as a packed int, defaulting to black, and converted by colorToFloat4
        // before upload under code 24.
        program.add("u_Color1", 24, colorToFloat4(Filter.getInt("color1", args, Color.BLACK)))
    }

    override fun copy(): Filter {
        val result = SquareDisintegration()
        copyChildren(result)
        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun isIntensityBlendable() = true

    override fun supplyInverseModelTransform() = true

    companion object {

        internal var uid = GLUtilities.generateUid()

        val TAG = SquareDisintegration::class.java.toString()

        /**
         * Delegates to the six-argument overload, then sets dampening, balance and
         * radius_variability on its result, replacing the zeros written by the five-argument form.
         */
        fun create(source: Filter, count: Int, regularity: Float, intensity: Float, dampening: Float, scale: Float, perturbation: Float, radiusVariability: Float, balance: Float): Filter {
            val result = create(source, count, regularity, intensity, scale, perturbation)
            result.setArg("dampening", dampening)
            result.setArg("balance", balance)
            result.setArg("radius_variability", radiusVariability)
            return result
        }

        fun create(source: Filter, count: Int, regularity: Float, intensity: Float, scale: Float, perturbation: Float): Filter {
            val result = create(source, count, regularity, intensity, scale)
            result.setArg("perturbation", perturbation)
            result.setArg("count", 3)
            return result
        }

        /**
         * Base overload and the only one that accepts a null source. It creates the instance and
         * writes every arg the other overloads rely on, including black color1, a zero seed and
         * zero colour bleed.
         */
        fun create(source: Filter?, count: Int, regularity: Float, intensity: Float, scale: Float): Filter {
            val result = SquareDisintegration()
            result.setArg("source", source)
            result.setArg("count", count)
            result.setArg("regularity", regularity)
            result.setArg("intensity", intensity)
            result.setArg("dampening", 0f)
            result.setArg("phase", 0f)
            result.setArg("color1", Color.BLACK)
            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_angle", 0f)
            result.setArg("model_scale", scale)
            result.setArg("balance", 0f)
            result.setArg("radius_variability", 0f)
            result.setArg("lowres_color_bleed", 0f)
            result.setArg("random_seed", 0f)
            return result
        }
    }
}
