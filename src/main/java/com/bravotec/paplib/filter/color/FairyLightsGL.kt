/*
 * Sets up a GPU fairy-lights effect. completeProgram reads intensity, seed, dispersion,
 * regularity, vignetting, a color and a count from the argument map and binds each one as a named
 * uniform on the program, falling back to a default when a key is absent. Every instance gives the
 * same companion uid as its program id, and the shader is found by a fixed file name. The create
 * factory writes every argument explicitly, so the fallbacks in completeProgram apply only when a
 * key is missing.
 */
package com.bravotec.paplib.filter.color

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
import kotlin.jvm.Throws

class FairyLightsGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        val intensity = getFloat("intensity", args, defaultIntensity)
        val seed = getFloat("random_seed", args, 0.0f)
        val dispersion = getFloat("dispersion", args, 30.0f)
        val regularity = getFloat("regularity", args, 10.0f)
        val vignetting = getFloat("vignetting", args, 0.0f)
        // The color is held as an ARGB int and converted by colorToFloat4 before binding, while
        // count stays an integer with a fallback of 1.
        val color1 = getInt("color1", args, Color.WHITE)

        program.add("u_Intensity", 21, intensity)
        program.add("u_Seed", 21, seed)
        program.add("u_Dispersion", 21, dispersion)
        program.add("u_Regularity", 21, regularity)
        program.add("u_Vignetting", 21, vignetting)
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Count", 10, getInt("count", args, 1))
    }

    override fun copy(): Filter {
        val f = FairyLightsGL()
        copyChildren(f)
        return f
    }

    /**
     * The args are ignored, so all FairyLightsGL instances share one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "fairy_lights_gl"
    }

    override fun getProgramFileName(): String {
        return "light_stars"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = FairyLightsGL::class.java.toString()
        /**
         * Generated once, when the companion object is initialized.
         */
        internal var uid: Long = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, scale: Float): Filter {
            val f = FairyLightsGL()
            f.setArg("source", source)
            f.setArg("intensity", intensity)
            f.setArg("model_x", 0.0f)
            f.setArg("model_y", 0.0f)
            f.setArg("model_scale", scale)
            f.setArg("model_angle", 0.0f)
            f.setArg("random_seed", 0.0f)
            // Regularity 98 and dispersion 0 replace the fallbacks of 10 and 30 that
            // completeProgram would otherwise use.
            f.setArg("regularity", 98.0f)
            f.setArg("dispersion", 0.0f)
            f.setArg("vignetting", 0.0f)
            f.setArg("color1", Color.WHITE)
            f.setArg("count", 1)
            return f
        }
    }
}
