/*
 * Sets up a GL color-dispersion pass built on ImageGeomTransformGL: create stores arguments by
 * name with setArg, and completeProgram later reads them back from the args map, with its own
 * fallbacks, and adds them to the shader program as named uniforms. The program key is a single
 * uid shared by every instance, so per-filter arguments change only uniform values, not which
 * program is picked; getProgramFileName names the shader.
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

class ColorDispersionGL : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
        // The fallback regularity here is 10, while create stores 100, so a filter made by create
        // and one lacking the argument upload different values.
        program.add("u_Regularity", 21, getFloat("regularity", args, 10f))
        program.add("u_Vignetting", 21, getFloat("vignetting", args, 0f))
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)))
        program.add("u_Count", 10, getInt("count", args, 1))
    }

    override fun copy(): Filter {
        val f = ColorDispersionGL()
        copyChildren(f)
        return f
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "color_dispersion_gl"

    override fun getProgramFileName(): String = "color_dispersion"

    override fun isIntensityBlendable(): Boolean = true

    companion object {
        /**
         * Generated once when the companion is initialised; getProgramUid returns it whatever the
         * args hold.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = ColorDispersionGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, scale: Float): Filter {
            val filter = ColorDispersionGL()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            // Model position and angle start at zero, and only the scale comes from the caller.
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0f)
            filter.setArg("random_seed", 0f)
            filter.setArg("regularity", 100f)
            filter.setArg("vignetting", 0f)
            filter.setArg("color1", Color.WHITE)
            filter.setArg("count", 1)
            return filter
        }
    }
}
