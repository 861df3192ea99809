/*
 * Generates a moiré-style pattern with no source bitmap by turning the argument map into
 * parameters for the generator_moire program: two colors, a line thickness and five intensities.
 * Each value falls back to a default when its key is missing: black and white for the colors, 80
 * for thickness and 50 for each intensity. The create factory writes every one of those keys, so
 * its values reach the program rather than these defaults. It also writes the model_* and
 * aspect_ratio keys the ImageGeomTransformGL base uses.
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

class MoireGL : ImageGeomTransformGL() {
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val color1 = Filter.getInt("color1", args, Color.BLACK)
        val color2 = Filter.getInt("color2", args, Color.WHITE)

        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))
        // The 80 default applies only when thickness is absent, and filters built by create carry
        // 90 instead.
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 80F))
        program.add("u_Intensity1", 21, Filter.getFloat("intensity1", args, 50F))
        program.add("u_Intensity2", 21, Filter.getFloat("intensity2", args, 50F))
        program.add("u_Intensity3", 21, Filter.getFloat("intensity3", args, 50F))
        program.add("u_Intensity4", 21, Filter.getFloat("intensity4", args, 50F))
        program.add("u_Intensity5", 21, Filter.getFloat("intensity5", args, 50F))
    }

    override fun copy(): Filter {
        val result = MoireGL()
        copyChildren(result)

        return result
    }

    /**
     * Returns the per-class uid whatever the args hold, so all MoireGL instances share one program
     * identity.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "generator_moire"
    }

    override fun getProgramFileName(): String {
        return "generator_moire"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    companion object {
        internal var uid: Long = GLUtilities.generateUid()
        val TAG = MoireGL::class.java.toString()

        fun create(color1: Int, color2: Int, scale: Float, angle: Float): Filter {
            val filter = MoireGL()
            filter.setArg("color1", color1)
            filter.setArg("color2", color2)

            filter.setArg("model_x", 0F)
            filter.setArg("model_y", 0F)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", angle)

            filter.setArg("aspect_ratio", 1F)

            filter.setArg("thickness", 90F)
            // Only the first intensity starts active at 50 and the other four start at 0, whereas
            // completeProgram would give each missing intensity 50.
            filter.setArg("intensity1", 50F)
            filter.setArg("intensity2", 0F)
            filter.setArg("intensity3", 0F)
            filter.setArg("intensity4", 0F)
            filter.setArg("intensity5", 0F)

            return filter
        }
    }
}
