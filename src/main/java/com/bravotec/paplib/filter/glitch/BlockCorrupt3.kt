/*
 * Sets up the glitch_block_corrupt2c shader with the same arg-to-uniform path as BlockCorrupt,
 * built by a single factory that also takes a random seed. completeProgram reads the stored args,
 * falls back where one is missing, and adds eight uniforms. u_RadiusVariability is always sent as
 * 0, whatever radius_variability holds. Texture mirroring is turned off.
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

import kotlin.jvm.JvmStatic

class BlockCorrupt3 : ImageGeomTransformGL() {
    override fun getName(): String {
        return "glitch_block_corrupt2c"
    }

    override fun getProgramFileName(): String {
        return "glitch_block_corrupt2c"
    }

    /**
     * Returns the single class-wide uid, so every instance shares one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun mirrorTexture(): Boolean {
        return false
    }

    /**
     * The class holds no fields of its own, so copyChildren on a fresh instance makes the whole
     * copy.
     */
    override fun copy(): Filter {
        val filter = BlockCorrupt3()
        this.copyChildren(filter)
        return filter
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Create writes distortion and random_seed, so the defaultIntensity fallbacks are not
        // reached for filters it builds.
        val distortion = getFloat("distortion", args, defaultIntensity)
        // Falls back to the inverse of "regularity" when no variability is given
        val variability = getFloat("variability", args, 100f - getFloat("regularity", args, 100f))
        val intensity = getFloat("intensity", args, defaultIntensity)
        val perturbation = getFloat("perturbation", args, 0f)
        val lowresColorBleed = getFloat("lowres_color_bleed", args, 0f)

        program.add("u_RadiusVariability", 21, 0f)
        // Create fixes regularity at 100, so unless a variability arg exists this sends 100 - 100
        // = 0.
        program.add("u_Variability", 21, variability)
        program.add("u_Distortion", 21, distortion)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, perturbation)
        program.add("u_LowResColorBleed", 21, lowresColorBleed)
        // The seed given to create reaches the shader here, so filters built with different seeds
        // get different u_Seed values.
        program.add("u_Seed", 21, getFloat("random_seed", args, defaultIntensity))
        // Count is read as an Int with a fallback of 1 and added with a type code different from
        // the scalars.
        program.add("u_Count", 10, getInt("count", args, 1))
    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        val TAG = BlockCorrupt3::class.java.toString()

        /**
         * @param source     Source image filter
         * @param count      Total number of glitch effects to do
         * @param intensity  Intensity
         * @param scale      Model scale
         * @param seed       Random seed
         * @return            New BlockCorrupt3 filter
         */
        @JvmStatic
        fun create(
            source: Filter?,
            count: Int,
            intensity: Float,
            scale: Float,
            seed: Float
        ): Filter {
            // Regularity, distortion, balance, radius_variability and lowres_color_bleed get fixed
            // values. The caller picks count, intensity, model scale and seed. initLocusFields
            // runs after all args are written.
            val bc = BlockCorrupt3()
            bc.setArg("source", source)
            bc.setArg("count", count)
            bc.setArg("regularity", 100f)
            bc.setArg("intensity", intensity)
            bc.setArg("distortion", 0f)
            bc.setArg("model_x", 0f)
            bc.setArg("model_y", 0f)
            bc.setArg("model_angle", 0f)
            bc.setArg("model_scale", scale)
            bc.setArg("balance", 0f)
            bc.setArg("radius_variability", 0f)
            bc.setArg("lowres_color_bleed", 0f)
            bc.setArg("random_seed", seed)
            bc.initLocusFields()
            return bc
        }
    }
}
