/*
 * Configures the glitch_block_corrupt2d shader with the same args, overload chain and eight
 * uniforms as BlockCorrupt, but with texture mirroring off. The three create overloads nest. The
 * five-parameter one writes the base args and calls initLocusFields. The six-parameter one adds
 * perturbation. The eight-parameter one then replaces balance and radius_variability. At
 * evaluation, completeProgram reads each arg back with a fallback and derives variability from
 * regularity.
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

class BlockCorrupt4 : ImageGeomTransformGL() {
    override fun getName(): String {
        return "glitch_block_corrupt2d"
    }

    override fun getProgramFileName(): String {
        return "glitch_block_corrupt2d"
    }

    /**
     * Returns the single class-wide uid, so every instance shares one program id whatever its args
     * hold.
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
     * With no fields of its own, the class is fully copied by copyChildren into a new instance.
     */
    override fun copy(): Filter {
        val filter = BlockCorrupt4()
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
        // Distortion and random_seed fall back to defaultIntensity instead of 0. Every create
        // writes both, so filters from these factories do not use that fallback.
        val distortion = getFloat("distortion", args, defaultIntensity)
        // Falls back to the inverse of "regularity" when no variability is given
        val variability = getFloat("variability", args, 100f - getFloat("regularity", args, 100f))
        val intensity = getFloat("intensity", args, defaultIntensity)
        val perturbation = getFloat("perturbation", args, 0f)
        val lowresColorBleed = getFloat("lowres_color_bleed", args, 0f)

        // Only the eight-parameter create passes a caller value here; otherwise the base
        // overload's 0 is sent.
        program.add("u_RadiusVariability", 21, getFloat("radius_variability", args, 0f))
        // With regularity 25 from create and no variability arg, this sends 100 - 25 = 75.
        program.add("u_Variability", 21, variability)
        program.add("u_Distortion", 21, distortion)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, perturbation)
        program.add("u_LowResColorBleed", 21, lowresColorBleed)
        program.add("u_Seed", 21, getFloat("random_seed", args, defaultIntensity))
        // Count is read as an Int with a fallback of 1 and added under type code 10, unlike the
        // float scalars.
        program.add("u_Count", 10, getInt("count", args, 1))
    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        val TAG = BlockCorrupt4::class.java.toString()

        /**
         * @param source     Source image filter
         * @param intensity  Intensity
         * @return            New BlockCorrupt4 filter
         */
        fun create(
            source: Filter,
            count: Int,
            regularity: Float,
            intensity: Float,
            scale: Float,
            perturbation: Float,
            radiusVariability: Float,
            balance: Float
        ): Filter {
            // Runs the six-parameter overload first, so the zeros it left for balance and
            // radius_variability are overwritten here.
            val bc = create(source, count, regularity, intensity, scale, perturbation)
            bc.setArg("balance", balance)
            bc.setArg("radius_variability", radiusVariability)
            return bc
        }

        /**
         * Perturbation is set only by this overload and the longer one that calls it. Filters from
         * the base overload send 0.
         */
        fun create(
            source: Filter,
            count: Int,
            regularity: Float,
            intensity: Float,
            scale: Float,
            perturbation: Float
        ): Filter {
            val bc = create(source, count, regularity, intensity, scale)
            bc.setArg("perturbation", perturbation)
            // Sets the count passed in, for callers of this overload and the longer one.
            bc.setArg("count", count)
            return bc
        }

        /**
         * This base overload is the only one taking a nullable source. It calls initLocusFields
         * before the longer overloads add perturbation, balance and radius_variability.
         */
        fun create(source: Filter?, count: Int, regularity: Float, intensity: Float, scale: Float): Filter {
            val bc = BlockCorrupt4()
            bc.setArg("source", source)
            bc.setArg("count", count)
            bc.setArg("regularity", regularity)
            bc.setArg("intensity", intensity)
            bc.setArg("distortion", 0f)
            bc.setArg("model_x", 0f)
            bc.setArg("model_y", 0f)
            bc.setArg("model_angle", 0f)
            bc.setArg("model_scale", scale)
            bc.setArg("balance", 0f)
            bc.setArg("radius_variability", 0f)
            bc.setArg("lowres_color_bleed", 0f)
            bc.setArg("random_seed", 0f)
            bc.initLocusFields()
            return bc
        }
    }
}
