/*
 * Configures a GL block-corruption glitch filter. The companion's create overloads store named
 * args on a new instance and call initLocusFields, and completeProgram later reads those args back
 * and pushes them as shader uniforms. The two longer overloads build on the five-arg one and then
 * call setArg again, so their values overwrite what it stored. Any arg missing from the map takes
 * the default passed as getFloat's or getInt's third argument in completeProgram.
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

class BlockCorrupt5 : ImageGeomTransformGL() {
    override fun getProgramFileName(): String = "glitch_block_corrupt2e"

    override fun getName(): String = "glitch_block_corrupt2e"

    override fun isIntensityBlendable(): Boolean = true

    /**
     * Returns the companion uid whatever the args hold, so every instance and every arg set report
     * the same program identity.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun mirrorTexture(): Boolean = false

    /**
     * No args are set on the new instance here; everything it carries comes from copyChildren.
     */
    override fun copy(): Filter {
        val copy = BlockCorrupt5()
        copyChildren(copy)
        return copy
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {

        // Distortion and intensity both fall back to defaultIntensity when absent.
        val distortion = getFloat("distortion", args, defaultIntensity)
        // An explicit variability wins; otherwise it is derived from regularity. For example,
        // regularity 70 gives 100 - 70 = 30, and with neither arg set it is 100 - 100 = 0.
        val delta = getFloat("variability", args, 100 - getFloat("regularity", args, 100f))
        val locus1Fract = getFloat("intensity", args, defaultIntensity)
        val perturb = getFloat("perturbation", args, 0f)
        val lowres_bleed = getFloat("lowres_color_bleed", args, 0f)

        // 21 = float uniform, 10 = int uniform
        program.add("u_RadiusVariability", 21, getFloat("radius_variability", args, 0f))
        program.add("u_Variability", 21, delta)
        program.add("u_Distortion", 21, distortion)
        program.add("u_Intensity", 21, locus1Fract)
        program.add("u_Perturbation", 21, perturb)
        program.add("u_LowResColorBleed", 21, lowres_bleed)
        // Here the seed falls back to defaultIntensity, not 0; this only matters when random_seed
        // is absent from the map.
        program.add("u_Seed", 21, getFloat("random_seed", args, defaultIntensity))
        // Count is the one int uniform and defaults to 1 when absent.
        program.add("u_Count", 10, getInt("count", args, 1))

    }


    companion object {
        val TAG = BlockCorrupt5::class.java.toString()
        /**
         * Generated once when the companion loads and shared by every instance; getProgramUid
         * returns it unchanged.
         */
        internal var uid = GLUtilities.generateUid()

        /**
         * Builds on the six-arg overload, then sets balance and radius variability; the count
         * passed in is kept by that overload.
         */
        @JvmStatic
        fun create(source: Filter, count: Int, regularity: Float, intensity: Float, scale: Float, perturbation: Float, radiusVariability: Float, balance: Float): Filter {
            val filter = create(source, count, regularity, intensity, scale, perturbation)
            filter.setArg("balance", balance)
            filter.setArg("radius_variability", radiusVariability)
            return filter
        }

        @JvmStatic
        fun create(source: Filter, count: Int, regularity: Float, intensity: Float, scale: Float, perturbation: Float): Filter {
            // The five-arg overload fills in its defaults first, so distortion, balance, seed and
            // the other args it sets keep those values unless overwritten below.
            val filter = create(source, count, regularity, intensity, scale)
            filter.setArg("perturbation", perturbation)
            // Sets the count passed in, as the five-arg overload does.
            filter.setArg("count", count)
            return filter
        }

        @JvmStatic
        fun create(source: Filter?, count: Int, regularity: Float, intensity: Float, scale: Float): Filter {
            // Sets every arg completeProgram reads except perturbation and variability, so those
            // resolve to 0 and to 100 minus regularity.
            val filter = BlockCorrupt5()
            filter.setArg("source", source)
            filter.setArg("count", count)
            filter.setArg("regularity", regularity)
            filter.setArg("intensity", intensity)
            filter.setArg("distortion", 0f)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_angle", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("balance", 0f)
            filter.setArg("radius_variability", 0f)
            filter.setArg("lowres_color_bleed", 0f)
            filter.setArg("random_seed", 0f)
            // Called only after all the args above are in place.
            filter.initLocusFields()
            return filter
        }

        @JvmStatic
        fun create(source: Filter?, count: Int, seed: Float, scale: Float): Filter {
            // Only count, seed and the model args are set. Intensity, distortion and regularity
            // are left to completeProgram's defaults, which gives u_Variability 0 and makes
            // u_Intensity and u_Distortion equal to defaultIntensity.
            val filter = BlockCorrupt5()
            filter.setArg("source", source)
            filter.setArg("count", count)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_angle", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("random_seed", seed)
            filter.initLocusFields()
            return filter
        }
    }
}
