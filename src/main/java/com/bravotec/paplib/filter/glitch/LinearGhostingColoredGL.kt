/*
 * Supplies the glitch_ghosting_color GL program with uniforms taken from a filter's argument map,
 * on top of the ImageGeomTransformGL geometry handling. create writes the source, the model
 * position and scale, and the effect settings, including a packed colour int. completeProgram
 * reads them back, defaulting missing floats to 0 and the colour to red, and converts the colour
 * to four floats with colorToFloat4. Instances share one uid made when the companion loads, and
 * copy hands a fresh instance to copyChildren, since the class declares no fields.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class LinearGhostingColoredGL : ImageGeomTransformGL() {
    override fun getName(): String = "glitch_linear_ghosting_colored_gl"
    override fun getProgramFileName(): String = "glitch_ghosting_color"

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Count", 21, getFloat("count", args, 0f))
        program.add("u_Dampening", 21, getFloat("dampening", args, 0f))
        program.add("u_Tolerance", 21, getFloat("tolerance", args, 0f))
        program.add("u_Color", 24, colorToFloat4(getInt("color1", args, Color.RED)))
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val r = LinearGhostingColoredGL()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = LinearGhostingColoredGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        /**
         * Stores each parameter under its arg name as given, without Constant wrapping. View and
         * texture transform args are not set here, and color is a packed Android colour int such
         * as Color.RED.
         */
        @JvmStatic fun create(source: Filter?, count: Float, intensity: Float, dampening: Float, color: Int, tolerance: Float, tx: Float, ty: Float, scale: Float): Filter {
            val r = LinearGhostingColoredGL()
            r.setArg("source", source)
            r.setArg("model_x", tx)
            r.setArg("model_y", ty)
            r.setArg("model_scale", scale)
            r.setArg("count", count)
            r.setArg("intensity", intensity)
            r.setArg("dampening", dampening)
            r.setArg("color1", color)
            r.setArg("tolerance", tolerance)
            return r
        }
    }
}
