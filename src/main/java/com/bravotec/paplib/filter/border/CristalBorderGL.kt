/*
 * Draws a colored border around the source with the border_cristal shader, using one program id
 * shared by all instances. Each side width comes from its own argument or falls back to thickness,
 * which defaults to 5. completeProgram scales these widths by 0.01 for the shader, while both
 * border queries scale the same widths by 0.0025 to report how far the output extends. The two
 * factories differ only in setting one thickness or four separate sides.
 */
package com.bravotec.paplib.filter.border

import android.graphics.Color
import android.graphics.RectF

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.PreValue
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class CristalBorderGL : ImageGeomTransformGL() {

    override fun getName(): String = "cristal_border_gl"

    override fun getProgramFileName(): String = "border_cristal"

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
        // color1 falls back to opaque black when it is unset.
        program.add("u_Color", 24,
                colorToFloat4(getInt("color1", args, Color.BLACK)))
        // With thickness 5 and no side arguments, each side uniform is 5 * 0.01 = 0.05.
        val t = getFloat("thickness", args, 5f)
        program.add("u_Left", 21,
                getFloat("left", args, t) * 0.01f)
        program.add("u_Right", 21,
                getFloat("right", args, t) * 0.01f)
        program.add("u_Top", 21,
                getFloat("top", args, t) * 0.01f)
        program.add("u_Bottom", 21,
                getFloat("bottom", args, t) * 0.01f)
        // When random_seed is unset, the seed falls back to the thickness value, not to zero.
        program.add("u_Seed", 21,
                getFloat("random_seed", args, t))
    }

    @Throws(EvalException::class)
    override fun getExternalBorders(args: HashMap<String, Value>): RectF {
        // This uses the same fallbacks as completeProgram but a factor of 0.0025, so thickness 20
        // gives 0.05 per side. RectF takes left, top, right, bottom, which differs from the
        // uniform order above.
        val t = getFloat("thickness", args, 5f)
        return RectF(
                getFloat("left", args, t) * 0.0025f,
                getFloat("top", args, t) * 0.0025f,
                getFloat("right", args, t) * 0.0025f,
                getFloat("bottom", args, t) * 0.0025f)
    }

    /**
     * This mirrors getExternalBorders for PreValue arguments, so both must keep the same fallbacks
     * and factor.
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
        val copy = CristalBorderGL()
        copyChildren(copy)
        return copy
    }

    companion object {

        internal var uid = GLUtilities.generateUid()
        val TAG = CristalBorderGL::class.java.toString()

        fun create(source: Filter, color: Int, thickness: Float): Filter {
            val filter = CristalBorderGL()
            filter.setArg("source", source)
            filter.setArg("color1", color)
            filter.setArg("tex_x", 0f)
            filter.setArg("tex_y", 0f)
            filter.setArg("tex_scale", 1f)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_scale", 50f)
            filter.setArg("thickness", thickness)
            // Setting the seed explicitly stops it from falling back to the thickness.
            filter.setArg("random_seed", 0f)
            return filter
        }

        /**
         * No thickness is set here; each side value set below takes the place of the thickness
         * fallback.
         */
        fun createUneven(source: Filter, color: Int, left: Float, right: Float, top: Float, bottom: Float): Filter {
            val filter = CristalBorderGL()
            filter.setArg("source", source)
            filter.setArg("color1", color)
            filter.setArg("tex_x", 0f)
            filter.setArg("tex_y", 0f)
            filter.setArg("tex_scale", 1f)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_scale", 50f)
            filter.setArg("left", left)
            filter.setArg("right", right)
            filter.setArg("top", top)
            filter.setArg("bottom", bottom)
            filter.setArg("random_seed", 0f)
            return filter
        }
    }
}
