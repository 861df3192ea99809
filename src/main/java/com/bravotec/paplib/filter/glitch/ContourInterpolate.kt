/*
 * Fills a shader program for a two-input filter: count, thickness and phase floats, two colors
 * converted to four floats each, and a second bitmap whose aspect is fitted to the output. create
 * wires that second input straight from the caller's blurred filter, so with instances built there
 * the texture branch is the usual path. It overrides supplyInverseModelTransform, where
 * Compression1D and Displacement1D override doInverseModelTransform.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Bitmap
import android.graphics.Color
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class ContourInterpolate : ImageGeomTransformGL() {
    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean = true

    override fun getProgramFileName(): String = "glitch_contour_interpolate"

    override fun getName(): String = "glitch_contour_interpolate"

    override fun copy(): Filter {
        val result = ContourInterpolate()
        copyChildren(result)
        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // u_Count is read through getFloat with a default of 2, while create stores count wrapped
        // in a Constant.
        program.add("u_Count", 21, Filter.getFloat("count", args, 2f))
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 10f))
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f))
        // Missing colors fall back to Color.BLACK and Color.WHITE; colorToFloat4 turns each int
        // into the four floats sent as u_Color1 and u_Color2.
        val color1 = Filter.getInt("color1", args, Color.BLACK)
        val color2 = Filter.getInt("color2", args, Color.WHITE)
        program.add("u_Color1", 24, color1.colorToFloat4())
        program.add("u_Color2", 24, color2.colorToFloat4())

        val tex: Bitmap? = Filter.getBitmap("source2", args, null)
        if (tex != null) {
            val texRatio: Float = tex.width.toFloat() / tex.height.toFloat()
            val transform = ImageTransformGL.getFitTransform(texRatio, outWidth / outHeight, 0f, 0f, 1f, 0f)
            // Uses addTexture, not the addTextureRepeat used by Compression1D and Displacement1D.
            program.addTexture(1, tex, transform.array)
        } else {
            // When source2 is absent, the shader receives an all-zero 3x3 transform.
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }
    }

    companion object {
        val TAG: String = ContourInterpolate::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, blurred: Filter, count: Int, angle: Float): Filter {
            val filter = ContourInterpolate()
            filter.setArg("source", source)
            filter.setArg("source2", blurred)
            // Unlike the other arguments, which are passed raw, count is wrapped in a Constant.
            filter.setArg("count", Constant(count))
            filter.setArg("phase", angle)
            filter.initLocusFields()
            return filter
        }
    }
}
