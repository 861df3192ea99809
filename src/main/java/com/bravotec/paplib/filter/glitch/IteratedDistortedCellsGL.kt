/*
 * Geometry-transform GL filter that runs the "glitch_iterated_cells_by_distortion" shader under
 * the name "glitch_distorted_iterated_cells". Like IteratedCellsGL, it derives variability from
 * regularity. It sends no distortion uniform, and it squares and scales intensity before uploading
 * it. Its companion factories chain from eight to six to five arguments; the innermost creates the
 * filter, stores defaults and calls initLocusFields.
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

class IteratedDistortedCellsGL : ImageGeomTransformGL() {

    override fun getProgramFileName(): String = "glitch_iterated_cells_by_distortion"

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String? = "glitch_distorted_iterated_cells"

    override fun isIntensityBlendable(): Boolean = true

    @Throws(EvalException::class)
    public override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                        args: HashMap<String, Value>,
                                        outWidth: Float,
                                        outHeight: Float,
                                        evalContext: EvalContext) {
        // An explicit variability is used first; otherwise it is 100 minus regularity. Regularity
        // 100, which is also the default, gives 0, and regularity 25 gives 75.
        val variability = Filter.getFloat("variability", args, 100f - Filter.getFloat("regularity", args, 100f))
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        val perturbation = Filter.getFloat("perturbation", args, 0f)
        val lowresColorBleed = Filter.getFloat("lowres_color_bleed", args, 0f)

        program.add("u_RadiusVariability", 21, Filter.getFloat("radius_variability", args, 0f))
        program.add("u_Variability", 21, variability)
        // Quadratic curve: intensity 50 sends 50*50*0.001 = 2.5 and intensity 100 sends 10, so low
        // settings change the uniform little.
        program.add("u_Intensity", 21, intensity * intensity * 0.001f)
        program.add("u_Perturbation", 21, perturbation)
        program.add("u_LowResColorBleed", 21, lowresColorBleed)
        // A missing random_seed falls back to defaultIntensity; the factories always store 0.
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, defaultIntensity))
        // Defaults to 1 when count is missing.
        program.add("u_Count", 10, Filter.getInt("count", args, 1))
    }

    override fun copy(): Filter {
        val filter = IteratedDistortedCellsGL()
        copyChildren(filter)
        return filter
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        fun create(source: Filter,
                   count: Int,
                   regularity: Float,
                   intensity: Float,
                   scale: Float,
                   perturbation: Float,
                   radiusVariability: Float,
                   balance: Float): Filter {
            // Applied after the inner factories, overwriting their 0 for balance and
            // radius_variability; initLocusFields has already run by then.
            return create(source, count, regularity, intensity, scale, perturbation).apply {
                this.setArg("balance", balance)
                this.setArg("radius_variability", radiusVariability)
            }
        }

        fun create(source: Filter,
                   count: Int,
                   regularity: Float,
                   intensity: Float,
                   scale: Float,
                   perturbation: Float): Filter {
            return create(source, count, regularity, intensity, scale).apply {
                this.setArg("perturbation", perturbation)
                // Stores count again with the value the innermost factory already set.
                this.setArg("count", count)
            }
        }

        fun create(source: Filter?,
                   count: Int,
                   regularity: Float,
                   intensity: Float,
                   scale: Float): Filter {
            // No distortion argument is stored here, and completeProgram never reads one.
            val filter = IteratedDistortedCellsGL()
            filter.setArg("source", source)
            filter.setArg("count", count)
            filter.setArg("regularity", regularity)
            filter.setArg("intensity", intensity)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_angle", 0f)
            // Only scale comes from the caller; model position and angle are fixed at 0.
            filter.setArg("model_scale", scale)
            filter.setArg("balance", 0f)
            filter.setArg("radius_variability", 0f)
            filter.setArg("lowres_color_bleed", 0f)
            filter.setArg("random_seed", 0f)
            filter.initLocusFields()
            return filter
        }

        val TAG = IteratedDistortedCellsGL::class.java.toString()

        internal var uid = GLUtilities.generateUid()
    }
}
