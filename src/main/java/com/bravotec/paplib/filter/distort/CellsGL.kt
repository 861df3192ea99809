/*
 * Feeds a Voronoi-based displacement shader with its float uniforms. The three create overloads
 * chain: each calls the shorter one and then sets further arguments, so the four-argument version
 * lays down values that the longer ones overwrite. completeProgram reads those arguments back,
 * fills any absent ones with defaults, and uploads each as a uniform.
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
import kotlin.jvm.JvmStatic

class CellsGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val balance = getFloat(DISTORTION_KEY, args, defaultIntensity)
        val regularity = getFloat(REGULARITY_KEY, args, 100f)
        // Variability is derived from regularity when not given, and no create overload sets it.
        // So regularity 80 yields variability 20, and the default regularity of 100 yields 0.
        val variability = getFloat("variability", args, 100f - regularity)
        val intensity = getFloat("intensity", args, defaultIntensity)
        val perturbation = getFloat("perturbation", args, 0f)
        val lowResColorBleed = getFloat("lowres_color_bleed", args, 0f)

        // 21 is the uniform type code used for float uniforms
        program.add("u_RadiusVariability", 21, getFloat("radius_variability", args, 0f))
        program.add("u_Variability", 21, variability)
        program.add("u_Distortion", 21, balance)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, perturbation)
        program.add("u_LowResColorBleed", 21, lowResColorBleed)

        // When random_seed is absent the seed falls back to defaultIntensity. Every create
        // overload ends up setting it to 0 through the four-argument version.
        program.add("u_Seed", 21, getFloat(RANDOM_SEED_KEY, args, defaultIntensity))
    }

    override fun getName(): String {
        return NAME
    }

    override fun getProgramFileName(): String {
        return PROGRAM_NAME
    }

    /**
     * Returns the per-class uid for any args, so all instances share one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        val ret = CellsGL()
        copyChildren(ret)
        return ret
    }

    override fun isIntensityBlendable() = true
    override fun supplyInverseModelTransform() = true

    companion object {
        val TAG = CellsGL::class.java.toString()

        const val NAME = "cells_gl"
        internal var uid = GLUtilities.generateUid()

        private const val PROGRAM_NAME = "distort_voronoi_displace"

        private const val REGULARITY_KEY = "regularity"
        private const val DISTORTION_KEY = "distortion"

        private const val RANDOM_SEED_KEY = "random_seed"

        @JvmStatic
        fun create(source: Filter, regularity: Float, intensity: Float, scale: Float, perturbation: Float, radiusVariability: Float, balance: Float): Filter {
            // Calls the five-argument create, then replaces the balance and radius_variability
            // values that the four-argument version had set to 0.
            val out = create(source, regularity, intensity, scale, perturbation)
            out.setArg("balance", balance)
            out.setArg("radius_variability", radiusVariability)
            return out
        }

        @JvmStatic
        fun create(source: Filter, regularity: Float, intensity: Float, scale: Float, perturbation: Float): Filter {
            val out = create(source, regularity, intensity, scale)
            out.setArg("perturbation", perturbation)
            // count is stored as an argument, but completeProgram does not read it.
            out.setArg("count", 3)
            return out
        }

        /**
         * Sets every key completeProgram reads except perturbation and variability. Those then
         * take their defaults: 0, and 100 minus regularity.
         */
        @JvmStatic fun create(source: Filter?, regularity: Float, intensity: Float, scale: Float): Filter {
            val out = CellsGL()
            out.setArg("source", source)
            out.setArg("regularity", regularity)
            out.setArg("intensity", intensity)
            out.setArg("distortion", 0.0f)
            out.setArg("model_x", 0f)
            out.setArg("model_y", 0f)
            out.setArg("model_angle", 0f)
            out.setArg("model_scale", scale)
            out.setArg("balance", 0f)
            out.setArg("radius_variability", 0f)
            out.setArg("lowres_color_bleed", 0f)
            out.setArg("random_seed", 0f)
            return out
        }
    }
}
