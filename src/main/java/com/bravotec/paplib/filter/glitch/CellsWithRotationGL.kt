/*
 * Configures the glitch_cell_rotation GL program: completeProgram reads named float args from the
 * arg map, falls back to a default for each missing one, and registers each as a u_ uniform on the
 * program. The companion create overloads build instances by chaining, with each wider overload
 * calling the narrower one and then setting more args. Every instance reports the one companion
 * uid as its program id, whatever its args.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class CellsWithRotationGL : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: java.util.HashMap<String, Value>, outWidth: Float,
                                 outHeight: Float, evalContext: EvalContext) {
        val distortion = getFloat("distortion", args, defaultIntensity)
        // An explicit variability arg wins; otherwise it is derived as 100 minus regularity, and
        // regularity itself defaults to 100. So with neither arg set the result is 0, and with
        // regularity 70 it is 30.
        val variability = getFloat("variability", args, 100 - getFloat("regularity", args, 100f))
        val intensity = getFloat("intensity", args, defaultIntensity)
        val perturbation = getFloat("perturbation", args, 0f)
        val lowResColorBleed = getFloat("lowres_color_bleed", args, 0f)
        program.add("u_RadiusVariability", 21, getFloat("radius_variability", args, 0f))
        program.add("u_Variability", 21, variability)
        program.add("u_Distortion", 21, distortion)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, perturbation)
        program.add("u_LowResColorBleed", 21, lowResColorBleed)
        program.add("u_Seed", 21, getFloat("random_seed", args, defaultIntensity))
    }

    override fun copy(): Filter {
        val copy = CellsWithRotationGL()
        copyChildren(copy)
        return copy
    }

    /**
     * The args are ignored, so every instance maps to the same program id however it is
     * configured.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return Companion.uid
    }

    override fun getName(): String {
        return "glitch_cell_rotation"
    }

    override fun getProgramFileName(): String {
        return "glitch_cell_rotation"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = CellsWithRotationGL::class.java.toString()

        /**
         * This overload runs after the five-argument one, so the balance set here replaces the 0f
         * that the four-argument overload wrote.
         */
        fun create(source: Filter, regularity: Float, intensity: Float, scale: Float, perturbation: Float,
                   radiusVariability: Float, balance: Float): Filter {
            val cells = create(source, regularity, intensity, scale, perturbation)
            cells.setArg("balance", balance)
            cells.setArg("radius_variability", radiusVariability)
            return cells
        }

        fun create(source: Filter, regularity: Float, intensity: Float, scale: Float, perturbation: Float): Filter {
            val cells = create(source, regularity, intensity, scale)
            cells.setArg("perturbation", perturbation)
            cells.setArg("count", 3)
            return cells
        }

        /**
         * This is the base of the chain and, unlike the other two overloads, it accepts a null
         * source. It sets starting values for the model args and for most uniform args but leaves
         * perturbation unset, so completeProgram falls back to 0f for it when this overload is
         * used directly.
         */
        fun create(source: Filter?, regularity: Float, intensity: Float, scale: Float): Filter {
            val cells = CellsWithRotationGL()
            cells.setArg("source", source)
            cells.setArg("regularity", regularity)
            cells.setArg("intensity", intensity)
            cells.setArg("distortion", 0f)
            cells.setArg("model_x", 0f)
            cells.setArg("model_y", 0f)
            cells.setArg("model_angle", 0f)
            cells.setArg("model_scale", scale)
            cells.setArg("balance", 0f)
            cells.setArg("radius_variability", 0f)
            cells.setArg("lowres_color_bleed", 0f)
            cells.setArg("random_seed", 0f)
            return cells
        }
    }
}
