/*
 * Configures the stat_gradient_normals2 GL program. completeProgram maps count, thickness, three
 * colors, a squared dampening term, a style index, phase, blend and variability onto uniforms,
 * then binds an optional second bitmap as texture unit 1, fitted to the output aspect ratio.
 * Thickness comes either directly or as the reciprocal of thinness, matching the two factories.
 * Both factories set every argument completeProgram reads except one of thickness and thinness, so
 * most of its defaults apply only to filters built another way. The model_* arguments they set are
 * not read here, and all instances share one companion uid as their program id.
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

class PostImpressionism : ImageGeomTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    @Throws(EvalException::class)
    override fun completeProgram(program: DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val count = Filter.getFloat("count", args, 2f)
        program.add("u_Count", 21, count)

        val thinness = Filter.getFloat("thinness", args, 0.1f)
        // An explicit thickness wins. Otherwise thickness is 1 / thinness, so 0.1 gives 10.
        val thickness = Filter.getFloat("thickness", args, 1f / thinness)
        program.add("u_Thickness", 21, thickness)

        val color1 = Filter.getInt("color1", args, Color.BLACK)
        // Without arguments, color1 and color2 both default to black and only color3 defaults to
        // white.
        val color2 = Filter.getInt("color2", args, Color.BLACK)
        val color3 = Filter.getInt("color3", args, Color.WHITE)
        program.add("u_Color1", 24, colorToFloat4(color1))
        program.add("u_Color2", 24, colorToFloat4(color2))
        program.add("u_Color3", 24, colorToFloat4(color3))

        val dampening = Filter.getFloat("dampening", args, 20f)
        // Squared and scaled, so a dampening of 20 is sent as 0.04 and a dampening of 50 as 0.25.
        program.add("u_Dampening", 21, dampening * dampening * 0.0001f)

        val styleIdx = Filter.getFloat("mode", args, 0f)
        program.add("u_Style", 21, styleIdx)

        val phase = Filter.getFloat("phase", args, 0f)
        // The phase argument feeds u_Angle, so the argument and uniform names differ.
        program.add("u_Angle", 21, phase)

        val blend = Filter.getFloat("blend", args, 0f)
        // The blend argument feeds u_Gradient. Its default here is 0, while both factories set 20.
        program.add("u_Gradient", 21, blend)

        val variability = Filter.getFloat("variability", args, 0f)
        program.add("u_Variability", 21, variability)

        val bmp1 = Filter.getBitmap("source2", args, null)
        if (bmp1 != null) {
            // Compares the bitmap's aspect ratio, for example 1.778 for 1920x1080, with outWidth /
            // outHeight to build the fit transform sent with texture unit 1.
            val aspect1 = bmp1.width.toFloat() / bmp1.height.toFloat()
            val transform1 = ImageTransformGL.getFitTransform(aspect1, outWidth / outHeight, 0f, 0f, 1f, 0f)
            program.addTexture(1, bmp1, transform1.array)
        } else {
            // no second texture: zero texture transform
            program.add("u_Tex1Transform", 33, floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f,0f))
        }
    }

    override fun getName() = "stat_gradient_normals2"

    override fun getProgramFileName() = "stat_gradient_normals2"

    override fun isIntensityBlendable() = true

    override fun copy(): Filter {
        val filter = PostImpressionism()
        super.copyChildren(filter)
        return filter
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = PostImpressionism::class.java.toString()
        /**
         * Created once per class load, and getProgramUid returns it for every instance without
         * looking at args.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, blurred: Filter?,
                   count: Int, color1: Int, color2: Int, color3: Int): Filter {
            return PostImpressionism().apply {
                setArg("source", source)
                setArg("source2", blurred)
                setArg("count", Constant(count))
                setArg("color1", color1)
                setArg("color2", color2)
                setArg("color3", color3)
                setArg("thickness", 10f)
                setArg("mode", 0f)
                setArg("dampening", 20f)
                setArg("model_scale", 100f)
                setArg("model_x", 0f)
                setArg("model_y", 0f)
                setArg("model_angle", 0f)
                setArg("phase", 0f)
                setArg("blend", 20f)
                setArg("variability", 0f)
                initLocusFields()
            }
        }

        /**
         * Identical to create except that it sets thinness 0.1, which completeProgram converts to
         * the same thickness of 10.
         */
        @JvmStatic
        fun createWithThinness(source: Filter?, blurred: Filter?,
                               count: Int, color1: Int, color2: Int, color3: Int): Filter {
            return PostImpressionism().apply {
                setArg("source", source)
                setArg("source2", blurred)
                setArg("count", Constant(count))
                setArg("color1", color1)
                setArg("color2", color2)
                setArg("color3", color3)
                setArg("thinness", 0.1f)
                setArg("mode", 0f)
                setArg("dampening", 20f)
                setArg("model_scale", 100f)
                setArg("model_x", 0f)
                setArg("model_y", 0f)
                setArg("model_angle", 0f)
                setArg("phase", 0f)
                setArg("blend", 20f)
                setArg("variability", 0f)
                initLocusFields()
            }
        }
    }
}
