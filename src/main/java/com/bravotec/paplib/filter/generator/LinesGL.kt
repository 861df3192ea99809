/*
 * Generates a two-color line pattern without reading a source bitmap. completeProgram turns
 * color1, color2 and thickness from the argument map into named parameters of the generator_lines
 * program, falling back to black, white and 50 when a key is absent. The create factory sets those
 * same keys. It also sets the model_* placement keys and aspect_ratio used by the
 * ImageGeomTransformGL base, so the filter renders as configured with no further setArg calls.
 */
package com.bravotec.paplib.filter.generator

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class LinesGL : ImageGeomTransformGL() {
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val color1 = Filter.getInt("color1", args, Color.BLACK)
        val color2 = Filter.getInt("color2", args, Color.WHITE)
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))
        // Thickness defaults to 50, the same value create writes, so a filter built by create gets
        // the default thickness either way.
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 50F))
    }

    override fun copy(): Filter {
        val result = LinesGL()
        copyChildren(result)

        return result
    }

    /**
     * Ignores args, so every LinesGL instance shares the single uid drawn once for the class and
     * one program identity covers all argument sets.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "lines_gl"
    }

    override fun getProgramFileName(): String {
        return "generator_lines"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    companion object {
        internal var uid: Long = GLUtilities.generateUid()
        val TAG = LinesGL::class.java.toString()

        /**
         * scale and angle go straight into model_scale and model_angle, and the pattern is
         * centered at model_x = model_y = 0 with aspect_ratio 1.
         */
        fun create(color1: Int, color2: Int, scale: Float, angle: Float): Filter {
            val filter = LinesGL()
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)

            filter.setArg("model_x", 0F)
            filter.setArg("model_y", 0F)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", angle)

            filter.setArg("aspect_ratio", 1F)

            filter.setArg("thickness", 50F)

            return filter
        }
    }
}
