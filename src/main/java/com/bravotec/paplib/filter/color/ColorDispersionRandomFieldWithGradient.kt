/*
 * Extends the random-field dispersion pass with an optional second bitmap, read from the source2
 * argument and uploaded as an extra texture together with a matrix that fits its aspect ratio to
 * the output size. Intensity and seed uniforms are added on every call, the texture only when
 * source2 resolves to a bitmap. create sets the same model defaults as ColorDispersionRandomField
 * but calls no initLocusFields and sets no source2.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class ColorDispersionRandomFieldWithGradient : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Seed", 21, getFloat("random_seed", args, 0f))
        // A null result skips the texture instead of failing, and the uniforms already added stay
        // in place.
        val bitmap = getBitmap("source2", args, null)
        if (bitmap != null) {
            // Both ratios are width over height; a 1920x1080 gradient gives about 1.78 and a
            // 1000x1000 output gives 1.0, and both go to getFitTransform. Converting the height to
            // Float keeps the bitmap's Int sizes out of integer division.
            val aspect1 = bitmap.width / bitmap.height.toFloat()
            val aspect2 = outWidth / outHeight
            // Fit the gradient bitmap's aspect ratio to the output's
            program.addTexture(1, bitmap, ImageTransformGL.getFitTransform(aspect1, aspect2, 0f, 0f, 1f, 0f).array)
        }
    }

    override fun copy(): Filter {
        val f = ColorDispersionRandomFieldWithGradient()
        copyChildren(f)
        return f
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "color_dispersion_random_field_with_gradient"

    override fun getProgramFileName(): String = "color_dispersion_random_field_with_gradient"

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = ColorDispersionRandomFieldWithGradient::class.java.toString()

        @JvmStatic
        fun create(source: Filter, intensity: Float, scale: Float): Filter {
            val filter = ColorDispersionRandomFieldWithGradient()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            filter.setArg("model_x", 1000f)
            filter.setArg("model_y", 1000f)
            filter.setArg("model_angle", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("random_seed", 0f)
            return filter
        }
    }
}
