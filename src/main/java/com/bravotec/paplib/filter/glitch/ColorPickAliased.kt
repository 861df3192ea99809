/*
 * Configures the glitch_color_pick_aliased geometric GL program with an intensity, two exponential
 * scale factors, an integer count and mode, and an optional second bitmap bound as a repeating
 * texture. The create factory fixes scale_x at 30 and scale_y at 0, and takes count, angle and
 * model scale from the caller.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic
import kotlin.math.pow

class ColorPickAliased : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        // Each scale is exponential in its arg, computed as 1.1 to the power of the arg. A value
        // of 0 gives 1.0, the create value of 30 gives about 17.45, and -10 gives about 0.39.
        program.add("u_ScaleX", 21, 1.1.pow(getFloat("scale_x", args, 0f).toDouble()).toFloat())
        program.add("u_ScaleY", 21, 1.1.pow(getFloat("scale_y", args, 0f).toDouble()).toFloat())
        program.add("u_Count", 10, getInt("count", args, 4))
        program.add("u_Mode", 10, getInt("mode", args, 0))

        // The second bitmap from source2 is optional. create does not set it, so filters built
        // there take the else branch unless the arg is added later.
        val bmp2 = getBitmap("source2", args, null)
        if (bmp2 != null) {
            val arc2 = bmp2.width.toFloat() / bmp2.height.toFloat()
            // The fit transform is computed from the bitmap's width-to-height ratio and the
            // output's ratio, then passed with the bitmap to addTextureRepeat at index 1.
            val tex1Transform = ImageTransformGL.getFitTransform(arc2, outWidth / outHeight, 0.0f, 0.0f, 1.0f, 0.0f).array
            program.addTextureRepeat(1, bmp2, tex1Transform)
        } else {
            // With no second bitmap, u_Tex1Transform is set to nine zeros.
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }
    }

    override fun copy(): Filter {
        val copy = ColorPickAliased()
        copyChildren(copy)
        return copy
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    override fun getName(): String {
        return "glitch_color_pick_aliased"
    }

    override fun getProgramFileName(): String {
        return "glitch_color_pick_aliased"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun mirrorTexture(): Boolean {
        return false
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = ColorPickAliased::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, count: Int, angle: Float, scale: Float): Filter {
            val filter = ColorPickAliased()
            filter.setArg("source", source)
            filter.setArg("intensity", 100.0f)
            filter.setArg("scale_x", 30.0f)
            filter.setArg("scale_y", 0.0f)
            filter.setArg("count", count)
            filter.setArg("mode", 0)
            filter.setArg("model_x", 0.0f)
            filter.setArg("model_y", 0.0f)
            filter.setArg("model_angle", angle)
            filter.setArg("model_scale", scale)
            filter.initLocusFields()
            return filter;
        }
    }
}
