/*
 * Configures a per-pixel GL pass which, per the class comment, replaces pixels close to color1
 * with color2: completeProgram hands tolerance, dampening and both colors as uniforms to the
 * color_replace shader, and no pixel work happens in this Kotlin code. All four values are read
 * from the args map that create fills, falling back to 0 for tolerance and dampening and to grey
 * for the colors. The program key is one uid shared by every instance.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

/**
 * Replace pixels close to color1 with color2.
 */
class ColorReplaceGL : ImagePerPixelTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        program.add("u_Tolerance", 21, getFloat("tolerance", args, 0.0f))
        program.add("u_Dampening", 21, getFloat("dampening", args, 0.0f))
        // Both colors default to the same opaque grey, making the replacement a no-op
        // until the caller sets them.
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
        program.add("u_Color2", 24, colorToFloat4(getInt("color2", args, Color.GRAY)))
    }

    /**
     * The class declares no fields of its own, so copy creates a fresh instance and leaves the
     * rest to copyChildren.
     */
    override fun copy(): Filter {
        val f = ColorReplaceGL()
        copyChildren(f)
        return f
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "color_replace_gl"

    override fun getProgramFileName(): String = "color_replace"

    override fun isIntensityBlendable(): Boolean = true

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = RGBFilterDesaturationGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, color1: Int, color2: Int, tolerance: Float, dampening: Float): Filter {
            val filter = ColorReplaceGL()
            filter.setArg("source", source)
            filter.setArg("tolerance", tolerance)
            filter.setArg("dampening", dampening)
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)
            return filter
        }
    }
}
