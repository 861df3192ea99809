/*
 * Sets up the "glitch_grid_displace_overlapping" shader program, using the same argument set and
 * uniform mapping as GridDisplace. The create factory stores source, intensity, dispersion, a
 * model transform at (1000, 1000) and seed 0. completeProgram squares the intensity before upload.
 * The companion uid is generated separately from GridDisplace's, so the two classes never share a
 * program id.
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

class GridDisplaceOverlapping
    : ImageGeomTransformGL() {

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String = "glitch_grid_displace_overlapping"

    override fun getProgramFileName(): String = "glitch_grid_displace_overlapping"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val intensity = getFloat("intensity", args, 0f)
        // Uploads intensity² × 0.01. For example, intensity 30 gives 9, and intensity 0 gives 0.
        program.add("u_Intensity", 21, intensity * intensity * .01f)
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
        // If dispersion is absent, it defaults to the base-class defaultIntensity.
        program.add("u_Dispersion", 21, getFloat("dispersion", args, defaultIntensity))
    }

    override fun copy(): Filter {
        val result = GridDisplaceOverlapping()
        copyChildren(result)
        return result
    }

    // Reports true, the same as GridDisplace.
    override fun isIntensityBlendable(): Boolean = true

    // Returns true so the base class supplies the inverse model transform for this program.
    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = GridDisplaceOverlapping::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        /**
         * The caller's scale goes only to model_scale. The offset stays fixed at (1000, 1000), the
         * angle at 0 and random_seed at 0.
         */
        @JvmStatic
        fun create(source: Filter,
                   intensity: Float,
                   dispersion: Float,
                   scale: Float): Filter {
            val displace = GridDisplaceOverlapping()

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
