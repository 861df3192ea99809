/*
 * Configures the stat_contour GL program from a filter's arguments. completeProgram reads count,
 * thickness and two colors, falling back to 2, 10, black and white, and binds an optional second
 * bitmap as texture unit 1. The program id is a companion uid shared by all instances. The create
 * factory sets the source, the blurred second source, the count, the colors and a thickness of 10,
 * then calls initLocusFields last.
 */
package com.bravotec.paplib.filter.structural

import android.graphics.Color
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities
import kotlin.jvm.JvmStatic

class Contour : ImageGeomTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    @Throws(EvalException::class)
    override fun completeProgram(
        program: DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        val count = Filter.getFloat("count", args, 2f)
        program.add("u_Count", 21, count)

        val thickness = Filter.getFloat("thickness", args, 10f)
        program.add("u_Thickness", 21, thickness)

        val color1 = Filter.getInt("color1", args, Color.BLACK)
        val color2 = Filter.getInt("color2", args, Color.WHITE)
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))

        val bmp1 = Filter.getBitmap("source2", args, null)
        if (bmp1 != null) {
            // Fits the second bitmap to the output by comparing aspect ratios. For example, an
            // 800x600 bitmap gives 1.333, which is set against outWidth / outHeight.
            val aspect1 = bmp1.width.toFloat() / bmp1.height.toFloat()
            val transform1 = ImageTransformGL.getFitTransform(aspect1, outWidth / outHeight, 0f, 0f, 1f, 0f)
            program.addTexture(1, bmp1, transform1.array)
        } else {
            // no second texture: zero texture transform
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }
    }

    override fun getName() = "stat_contour"

    override fun getProgramFileName() = "stat_contour"

    override fun isIntensityBlendable() = true

    override fun copy(): Filter {
        val filter = Contour()
        super.copyChildren(filter)
        return filter
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = Contour::class.java.toString()
        /**
         * Generated once when the companion is initialized, and getProgramUid returns it for every
         * instance regardless of args.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(
            source: Filter?, blurred: Filter?,
            count: Int, color1: Int, color2: Int
        ): Filter {
            return Contour().apply {
                setArg("source", source)
                setArg("source2", blurred)
                // Only count is wrapped in Constant, while the colors and thickness go in as plain
                // values that are read back through Filter.getInt and Filter.getFloat.
                setArg("count", Constant(count))
                setArg("color1", color1)
                setArg("color2", color2)
                setArg("thickness", 10f)
                initLocusFields()
            }
        }
    }
}
