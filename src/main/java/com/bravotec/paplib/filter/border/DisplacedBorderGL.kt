/*
 * Draws a colored border around the source with the border_displaced shader, binding a second
 * image to texture unit 1 when one is present. Each side width comes from its own argument or
 * falls back to thickness, which defaults to 5. Both completeProgram and the border queries scale
 * these widths by 0.0025, so the shader values match the reported output extents. The factories
 * use the source itself as the second image and set intensity to 30, while completeProgram falls
 * back to 15 when intensity is missing.
 */
package com.bravotec.paplib.filter.border

import android.graphics.Color
import android.graphics.RectF

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.PreValue
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class DisplacedBorderGL : ImageGeomTransformGL() {

    override fun getName(): String = "displaced_border_gl"

    override fun getProgramFileName(): String = "border_displaced"

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    /**
     * On top of the base class links, model_scale is reported as linked to offset_x and offset_y.
     */
    override fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
        return super.isGeometricallyLinked(argScale, argPosition)
                || argScale == "model_scale" && (argPosition == "offset_x" || argPosition == "offset_y")
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Color", 24,
                colorToFloat4(getInt("color1", args, Color.BLACK)))
        // The side uniforms use the same 0.0025 factor as getExternalBorders, so thickness 40 with
        // no side arguments gives 0.1 on each side.
        val t = getFloat("thickness", args, 5f)
        program.add("u_Left", 21,
                getFloat("left", args, t) * 0.0025f)
        program.add("u_Right", 21,
                getFloat("right", args, t) * 0.0025f)
        program.add("u_Top", 21,
                getFloat("top", args, t) * 0.0025f)
        program.add("u_Bottom", 21,
                getFloat("bottom", args, t) * 0.0025f)
        // Intensity falls back to 15, while phase and blur fall back to 0.
        program.add("u_Intensity", 21,
                getFloat("intensity", args, 15f))
        program.add("u_Phase", 21,
                getFloat("phase", args, 0f))
        program.add("u_Blur", 21,
                getFloat("blur", args, 0f))
        // second source goes to texture unit 1, fitted to the output aspect ratio
        val mask = getBitmap("source2", args, null)
        // Without a second image nothing is bound to unit 1. Otherwise the float ratios of image
        // and output go to getFitTransform; for example, a 1600x900 image on a square output gives
        // about 1.78 against 1.0.
        if (mask != null) {
            val maskAspectRatio = mask.width.toFloat() / mask.height
            program.addTexture(1, mask, ImageTransformGL.getFitTransform(maskAspectRatio, outWidth / outHeight, 0f, 0f, 1f, 0f).array)
        }
    }

    /**
     * Returns a per-side extent for each side, in RectF order left, top, right, bottom.
     */
    @Throws(EvalException::class)
    override fun getExternalBorders(args: HashMap<String, Value>): RectF {
        val t = getFloat("thickness", args, 5f)
        return RectF(
                getFloat("left", args, t) * 0.0025f,
                getFloat("top", args, t) * 0.0025f,
                getFloat("right", args, t) * 0.0025f,
                getFloat("bottom", args, t) * 0.0025f)
    }

    /**
     * This is the PreValue twin of getExternalBorders, so the fallbacks and factor must stay in
     * step with it.
     */
    override fun getExternalBordersPre(args: HashMap<String, PreValue>): RectF {
        val t = getFloatPreValue("thickness", args, 5f)
        return RectF(
                getFloatPreValue("left", args, t) * 0.0025f,
                getFloatPreValue("top", args, t) * 0.0025f,
                getFloatPreValue("right", args, t) * 0.0025f,
                getFloatPreValue("bottom", args, t) * 0.0025f)
    }

    override fun copy(): Filter {
        val copy = DisplacedBorderGL()
        copyChildren(copy)
        return copy
    }

    companion object {

        internal var uid = GLUtilities.generateUid()
        val TAG = DisplacedBorderGL::class.java.toString()

        fun create(source: Filter, color: Int, thickness: Float): Filter {
            val filter = DisplacedBorderGL()
            filter.setArg("source", source)
            // The second source is the same filter as the first, so the image bound to unit 1
            // comes from the source itself.
            filter.setArg("source2", source)
            filter.setArg("color1", color)
            filter.setArg("tex_x", 0f)
            filter.setArg("tex_y", 0f)
            filter.setArg("tex_scale", 1f)
            filter.setArg("thickness", thickness)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_scale", 1f)
            filter.setArg("model_angle", 0f)
            // The value 30 set here replaces the fallback of 15 used in completeProgram.
            filter.setArg("intensity", 30f)
            filter.setArg("phase", 0f)
            filter.setArg("blur", 0f)
            return filter
        }

        /**
         * This matches create but sets four side widths instead of one thickness.
         */
        fun createUneven(source: Filter, color: Int, left: Float, right: Float, top: Float, bottom: Float): Filter {
            val filter = DisplacedBorderGL()
            filter.setArg("source", source)
            filter.setArg("source2", source)
            filter.setArg("color1", color)
            filter.setArg("tex_x", 0f)
            filter.setArg("tex_y", 0f)
            filter.setArg("tex_scale", 1f)
            filter.setArg("left", left)
            filter.setArg("right", right)
            filter.setArg("top", top)
            filter.setArg("bottom", bottom)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_scale", 1f)
            filter.setArg("model_angle", 0f)
            filter.setArg("intensity", 30f)
            filter.setArg("phase", 0f)
            filter.setArg("blur", 0f)
            return filter
        }
    }
}
