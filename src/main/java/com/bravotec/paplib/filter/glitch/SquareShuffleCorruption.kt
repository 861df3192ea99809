/*
 * Builds a GL geometry-transform filter that feeds a source image to the glitch_square_shuffling
 * shader program, configured entirely through named args. The create overloads chain from the most
 * parameters to the fewest. The five-parameter one builds the instance and stores every default,
 * and the larger ones then overwrite selected args after it returns. At render time
 * completeProgram reads those args back, fills any gaps with fallback values, and loads them into
 * the program as uniforms.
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

class SquareShuffleCorruption : ImageGeomTransformGL() {
    companion object {
        val TAG = SquareShuffleCorruption::class.java.toString()

        /**
         * Set from GLUtilities.generateUid when the companion initialises. getProgramUid returns
         * it whatever the args, so every instance shares one program id.
         */
        internal var uid = GLUtilities.generateUid()

        fun create(source: Filter,
                   count: Int,
                   regularity: Float,
                   intensity: Float,
                   dampening: Float,
                   scale: Float,
                   perturbation: Float,
                   radiusVariability: Float,
                   balance: Float): Filter {
            // Delegating first means the explicit dampening below replaces the 0 that the
            // five-parameter overload stores. The same holds for balance and radius_variability.
            val filter = create(source, count, regularity, intensity, scale, perturbation)
            filter.setArg("dampening", dampening)
            filter.setArg("balance", balance)
            filter.setArg("radius_variability", radiusVariability)

            return filter
        }

        fun create(source: Filter,
                   count: Int,
                   regularity: Float,
                   intensity: Float,
                   scale: Float,
                   perturbation: Float): Filter {
            val filter = create(source, count, regularity, intensity, scale)
            filter.setArg("perturbation", perturbation)
            filter.setArg("count", 3)
            return filter
        }

        fun create(source: Filter?,
                   count: Int,
                   regularity: Float,
                   intensity: Float,
                   scale: Float): Filter {
            // Every arg that completeProgram reads is seeded here except distortion, variability
            // and perturbation, which fall back to their defaults at render time unless set
            // elsewhere.
            val filter = SquareShuffleCorruption()
            filter.setArg("source", source)
            filter.setArg("count", count)
            filter.setArg("regularity", regularity)
            filter.setArg("intensity", intensity)
            filter.setArg("dampening", 0f)
            filter.setArg("phase", 0f)
            filter.setArg("color1", Color.BLACK)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_angle", 0f)
            filter.setArg("model_scale", scale)

            filter.setArg("balance", 0f)

            filter.setArg("radius_variability", 0f)
            filter.setArg("lowres_color_bleed", 0f)
            filter.setArg("random_seed", 0f)

            // Called only after every default above is stored, so it runs on the full arg set.
            filter.initLocusFields()
            return filter
        }
    }

    override fun getName(): String = "glitch_square_shuffling"

    override fun isIntensityBlendable(): Boolean = true

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid
    override fun getProgramFileName(): String = "glitch_square_shuffling"

    /**
     * The copy is filled through copyChildren rather than create, so none of create's defaults are
     * written again.
     */
    override fun copy(): Filter {
        val filter = SquareShuffleCorruption()
        copyChildren(filter)
        return filter
    }

    override fun supplyInverseModelTransform(): Boolean = true

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {

        val distortion = Filter.getFloat("distortion", args, defaultIntensity)
        // An explicit variability arg takes precedence. Otherwise it is derived as 100 minus
        // regularity, so regularity 70 gives 30, and with neither arg it is 0.
        val variability = Filter.getFloat("variability", args, 100f - Filter.getFloat("regularity", args, 100f))
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        val perturbation = Filter.getFloat("perturbation", args, 0f)
        val bleeding = Filter.getFloat("lowres_color_bleed", args, 0f)
        program.add("u_RadiusVariability", 21, Filter.getFloat("radius_variability", args, 0f))
        program.add("u_Variability", 21, variability)
        program.add("u_Distortion", 21, distortion)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, perturbation)
        program.add("u_LowResColorBleed", 21, bleeding)
        // A missing random_seed falls back to the inherited defaultIntensity rather than 0. Create
        // always stores 0, so the fallback only matters for filters not built through create.
        program.add("u_Seed", 21,
                Filter.getFloat("random_seed", args, defaultIntensity))
        program.add("u_Dampening", 21,
                Filter.getFloat("dampening", args, 0f))
        // The phase arg is what drives the rotation uniform.
        program.add("u_Rotation", 21,
                Filter.getFloat("phase", args, 0f))

        // color1 is held as an Int colour and converted by colorToFloat4 before upload, defaulting
        // to black.
        program.add("u_Color1", 24, colorToFloat4(Filter.getInt("color1", args, Color.BLACK)))
    }
}
