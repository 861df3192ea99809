/*
 * Geometry-transform GL filter that runs the "glitch_iterated_cells" shader. completeProgram turns
 * the argument map into uniforms, derives variability from regularity when no explicit variability
 * is given, and uses a default for any missing key. The three companion factories chain: the
 * eight-argument form calls the six-argument form, which calls the five-argument form. The
 * five-argument form creates the filter, stores the model and cell arguments and calls
 * initLocusFields, and the outer forms then overwrite a few arguments. The program uid is one
 * class-wide value.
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

class IteratedCellsGL : ImageGeomTransformGL() {

    override fun getProgramFileName(): String = "glitch_iterated_cells"

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // Every instance returns the same class-wide id, whatever its args.
        return uid
    }

    override fun getName(): String? = "glitch_iterated_cells"

    override fun isIntensityBlendable(): Boolean = true

    @Throws(EvalException::class)
    public override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                        args: HashMap<String, Value>,
                                        outWidth: Float,
                                        outHeight: Float,
                                        evalContext: EvalContext) {
        val distortion = Filter.getFloat("distortion", args, defaultIntensity)
        // An explicit variability wins. Otherwise it is 100 minus regularity, so regularity 70
        // gives 30, and with neither key present regularity defaults to 100, giving a variability
        // of 0.
        val variability = Filter.getFloat("variability", args, 100f - Filter.getFloat("regularity", args, 100f))
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        val perturbation = Filter.getFloat("perturbation", args, 0f)
        val lowresColorBleed = Filter.getFloat("lowres_color_bleed", args, 0f)

        program.add("u_RadiusVariability", 21, Filter.getFloat("radius_variability", args, 0f))
        program.add("u_Variability", 21, variability)
        program.add("u_Distortion", 21, distortion)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Perturbation", 21, perturbation)
        program.add("u_LowResColorBleed", 21, lowresColorBleed)
        // A missing random_seed falls back to defaultIntensity, not 0; the factories always store
        // 0.
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, defaultIntensity))
        // The count is read with getInt, uploaded with a different type code from the float
        // uniforms, and defaults to 1.
        program.add("u_Count", 10, Filter.getInt("count", args, 1))
    }

    override fun copy(): Filter {
        val filter = IteratedCellsGL()
        copyChildren(filter)
        return filter
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        fun create(source: Filter,
                   count: Int,
                   regularity: Float,
                   intensity: Float,
                   scale: Float,
                   perturbation: Float,
                   radiusVariability: Float,
                   balance: Float): Filter {
            // This runs after the inner factories, so these two values replace the 0 stored for
            // balance and radius_variability. These writes happen after initLocusFields has
            // already run.
            return create(source, count, regularity, intensity, scale, perturbation).apply {
                this.setArg("balance", balance)
                this.setArg("radius_variability", radiusVariability)
            }
        }

        @JvmStatic
        fun create(source: Filter,
                   count: Int,
                   regularity: Float,
                   intensity: Float,
                   scale: Float,
                   perturbation: Float): Filter {
            return create(source, count, regularity, intensity, scale).apply {
                this.setArg("perturbation", perturbation)
                // count is stored again with the same value the inner factory already set.
                this.setArg("count", count)
            }
        }

        @JvmStatic
        fun create(source: Filter?,
                   count: Int,
                   regularity: Float,
                   intensity: Float,
                   scale: Float): Filter {
            val filter = IteratedCellsGL()
            filter.setArg("source", source)
            filter.setArg("count", count)
            filter.setArg("regularity", regularity)
            filter.setArg("intensity", intensity)
            // The factory stores distortion 0, whereas completeProgram would fall back to
            // defaultIntensity if the key were absent.
            filter.setArg("distortion", 0f)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_angle", 0f)
            // scale is the only model argument the caller controls; position and angle start at 0.
            filter.setArg("model_scale", scale)
            filter.setArg("balance", 0f)
            filter.setArg("radius_variability", 0f)
            filter.setArg("lowres_color_bleed", 0f)
            filter.setArg("random_seed", 0f)
            filter.initLocusFields()
            return filter
        }

        val TAG = IteratedCellsGL::class.java.toString()

        internal var uid = GLUtilities.generateUid()
    }
}
