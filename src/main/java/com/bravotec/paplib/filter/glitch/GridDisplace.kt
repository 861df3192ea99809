/*
 * Sets up the "glitch_grid_displace" shader program. The create factory stores source, intensity,
 * dispersion, a model transform and a seed. completeProgram turns these into u_Intensity, u_Seed
 * and u_Dispersion. The filter reports itself as intensity-blendable and asks for the inverse
 * model transform. All instances share one companion uid.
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

class GridDisplace
    : ImageGeomTransformGL() {

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String = "glitch_grid_displace"

    override fun getProgramFileName(): String = "glitch_grid_displace"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val intensity = getFloat("intensity", args, 0f)
        // Squares intensity and scales it by 0.01, so 10 gives 1, 50 gives 25 and 100 gives 100.
        // The sign of a negative intensity is lost.
        program.add("u_Intensity", 21, intensity * intensity * .01f)
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
        // With no dispersion argument, this falls back to defaultIntensity inherited from the base
        // class, not to 0.
        program.add("u_Dispersion", 21, getFloat("dispersion", args, defaultIntensity))
    }

    override fun copy(): Filter {
        val result = GridDisplace()
        copyChildren(result)
        return result
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = GridDisplace::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        /**
         * Places the model transform at (1000, 1000) with no rotation, puts the caller's scale in
         * model_scale and fixes random_seed at 0. Unlike the hue factories, it does not call
         * initLocusFields.
         */
        @JvmStatic
        fun create(source: Filter,
                   intensity: Float,
                   dispersion: Float,
                   scale: Float): Filter {
            val displace = GridDisplace()
            displace.setArg("source", source)
            displace.setArg("intensity", intensity)
            displace.setArg("dispersion", dispersion)
            displace.setArg("model_x", 1000f)
            displace.setArg("model_y", 1000f)
            displace.setArg("model_angle", 0f)
            displace.setArg("model_scale", scale)
            displace.setArg("random_seed", 0f)

            return displace
        }
    }
}
