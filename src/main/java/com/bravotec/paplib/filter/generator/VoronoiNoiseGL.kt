/*
 * Sets up a GPU two-colour Voronoi noise generator drawn without a source image. create supplies
 * colours, placement, a cell count, regularity 50 and a posterize level. completeProgram sends
 * those values as uniforms to the generator_voronoi_noise program. The program id is a uid
 * generated once in the companion.
 */
package com.bravotec.paplib.filter.generator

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

class VoronoiNoiseGL : ImageGeomTransformGL() {

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return VoronoiNoiseGL.uid
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        val color1 = getInt("color1", args, Color.BLACK)
        val color2 = getInt("color2", args, Color.WHITE)
        // Unlike the sine-wave and Truchet generators, count goes to the shader unchanged, with 1
        // as the default.
        val count = getInt("count", args, 1)
        // create's regularity of 50 sends a variability of 50; regularity 0 sends 100.
        val variability: Float = 100.0f - getFloat("regularity", args, 0f)
        // Read under the same key that create writes, with 256 as the level when the key is
        // absent.
        val posterize_count = getFloat("posterize_cout", args, 256f)
        program.add("u_Count", 10, count )
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))
        program.add("u_Variability", 21, variability)
        program.add("u_PosterizeCount", 21, posterize_count)
    }

    override fun getProgramFileName(): String {
        return "generator_voronoi_noise"
    }

    override fun getName(): String {
        return "voronoi_noise_gl"
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val f = VoronoiNoiseGL()
        copyChildren(f)
        return f
    }

    companion object {
        val TAG: String = VoronoiNoiseGL::class.java.toString()

        fun create(color1: Int, color2: Int, scale: Float, count: Int): Filter {
            val f = VoronoiNoiseGL()
            f.setArg("color1", color1)
            f.setArg("color2", color2)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_scale", scale)
            f.setArg("model_angle", 0f)
            f.setArg("aspect_ratio", 1f) // assume 1:1
            f.setArg("count", count)
            f.setArg("regularity", 50f)
            f.setArg("posterize_cout", 256f)
            return f
        }

        /**
         * Assigned when the companion is initialized and then returned unchanged by getProgramUid
         * for every instance.
         */
        internal var uid = GLUtilities.generateUid()
    }
}
