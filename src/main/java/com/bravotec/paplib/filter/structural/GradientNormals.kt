/*
 * Configures the stat_gradient_normals GL program. completeProgram turns the filter's arguments
 * into uniforms for count, thickness, two colors, a squared dampening term and a style index, then
 * binds an optional second bitmap as texture unit 1, fitted to the output's aspect ratio.
 * Thickness can be given directly or through its reciprocal, thinness, which is why there are two
 * factories. Both factories also set model_scale, model_x, model_y and model_angle, which
 * completeProgram does not read, and then call initLocusFields last. All instances share the
 * companion uid as their program id.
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

class GradientNormals : ImageGeomTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    @Throws(EvalException::class)
    override fun completeProgram(program: DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val count = Filter.getFloat("count", args, 2f)
        program.add("u_Count", 21, count)

        // An explicit thickness wins. Otherwise thickness is 1 / thinness, so the default thinness
        // of 0.1 yields 10, and a thinness of 0 gives an infinite float rather than an error.
        val thinness = Filter.getFloat("thinness", args, 0.1f)
        val thickness = Filter.getFloat("thickness", args, 1f / thinness)
        program.add("u_Thickness", 21, thickness)

        val color1 = Filter.getInt("color1", args, Color.BLACK)
        val color2 = Filter.getInt("color2", args, Color.WHITE)
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))

        // The shader gets the square scaled by 0.0001. The default of 20 becomes 20 * 20 * 0.0001
        // = 0.04, and a negative value gives the same result as its positive.
        val dampening = Filter.getFloat("dampening", args, 20f)
        program.add("u_Dampening", 21, dampening * dampening * 0.0001f)

        // Read as a float and sent unchanged; both factories set mode 0.
        val styleIdx = Filter.getFloat("mode", args, 0f)
        program.add("u_Style", 21, styleIdx)

        val bmp1 = Filter.getBitmap("source2", args, null)
        if (bmp1 != null) {
            val aspect1 = bmp1.width.toFloat() / bmp1.height.toFloat()
            val transform1 = ImageTransformGL.getFitTransform(aspect1, outWidth / outHeight, 0f, 0f, 1f, 0f)
            program.addTexture(1, bmp1, transform1.array)
        } else {
            // no second texture: zero texture transform
            program.add("u_Tex1Transform", 33, floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f,0f))
        }
    }

    override fun getName() = "stat_gradient_normals"

    override fun getProgramFileName() = "stat_gradient_normals"

    override fun isIntensityBlendable() = true

    override fun copy(): Filter {
        val filter = GradientNormals()
        super.copyChildren(filter)
        return filter
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = GradientNormals::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, blurred: Filter?,
                   count: Int, color1: Int, color2: Int): Filter {
            return GradientNormals().apply {
                setArg("source", source)
                setArg("source2", blurred)
                setArg("count", Constant(count))
                setArg("color1", color1)
                setArg("color2", color2)
                // A fixed thickness of 10 here overrides any thinness set later on the same
                // filter, because completeProgram only falls back to thinness when thickness is
                // absent.
                setArg("thickness", 10f)
                setArg("mode", 0f)
                setArg("dampening", 20f)
                setArg("model_scale", 40f)
                setArg("model_x", 0f)
                setArg("model_y", 0f)
                setArg("model_angle", 0f)
                initLocusFields()
            }
        }

        /**
         * Sets thinness 0.1 instead of thickness, which completeProgram turns into the same
         * thickness of 10 that create uses.
         */
        @JvmStatic
        fun createWithThinness(source: Filter?, blurred: Filter?,
                   count: Int, color1: Int, color2: Int): Filter {
            return GradientNormals().apply {
                setArg("source", source)
                setArg("source2", blurred)
                setArg("count", Constant(count))
                setArg("color1", color1)
                setArg("color2", color2)
                setArg("thinness", 0.1f)
                setArg("mode", 0f)
                setArg("dampening", 20f)
                setArg("model_scale", 40f)
                setArg("model_x", 0f)
                setArg("model_y", 0f)
                setArg("model_angle", 0f)
                initLocusFields()
            }
        }
    }
}
