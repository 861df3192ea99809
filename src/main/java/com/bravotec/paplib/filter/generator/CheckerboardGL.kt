/*
 * Sets up a shader-drawn checkerboard in two colours that needs no source bitmap. The inherited
 * ImageGeomTransformGL pipeline calls completeProgram to add the two colours and a mode value as
 * uniforms on the DefaultProgram. The create helper builds a ready argument set, including the
 * model placement keys that the base class reads, with a caller-given scale and angle.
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

class CheckerboardGL : ImageGeomTransformGL() {

    override fun getName(): String = "checkerboard_gl"

    override fun getProgramFileName(): String = "generator_checkerboard"

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = CheckerboardGL()
        copyChildren(ret)
        return ret
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Colours come from args with black and white as the fallback values, so an empty map
        // still produces a black/white pair.
        val c1 = getInt("color1", args, Color.BLACK)
        val c2 = getInt("color2", args, Color.WHITE)
        program.add("u_Color1", 24, colorToFloat4(c1))
        program.add("u_Color2", 24, colorToFloat4(c2))
        // Mode falls back to 0, the same value that create stores.
        program.add("u_Mode", 21, getFloat("mode", args, 0f))
    }

    /**
     * Ignores args. Every CheckerboardGL shares the single uid that is generated when the
     * companion object loads.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    companion object {
        internal var uid: Long = GLUtilities.generateUid()
        val TAG: String = CheckerboardGL::class.java.toString()

        /**
         * Model position starts at 0,0 with aspect ratio 1, so only scale and angle vary per call.
         */
        fun create(color1: Int, color2: Int, scale: Float, angle: Float): Filter {
            val ret = CheckerboardGL()
            ret.setArg("color1", color1)
            ret.setArg("color2", color2)
            ret.setArg("mode", 0f)
            ret.setArg("model_x", 0f);
            ret.setArg("model_y", 0f);
            ret.setArg("model_scale", scale);
            ret.setArg("model_angle", angle);
            ret.setArg("aspect_ratio", 1f)
            return ret
        }
    }
}
