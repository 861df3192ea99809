/*
 * Builds a GL geometry-transform filter that renders the glitch_static2 shader over a source
 * image, with create storing defaults for its mode, colour-scheme and tone args. completeProgram
 * reshapes several of these before loading them as uniforms. Coverage, sub aspect ratio and
 * contrast each pass through a nonlinear mapping, while the rest are sent as stored.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

internal class Static2 : ImageGeomTransformGL() {

    companion object {
        val TAG = Static2::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, scale: Float, tx: Float, ty: Float): Filter {
            val filter = Static2()
            filter.setArg("source", source)
            // init defaults
            filter.setArg("model_x", tx)
            filter.setArg("model_y", ty)
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0f)
            filter.setArg("random_seed", 0f)
            filter.setArg("regularity", 100f)
            filter.setArg("intensity", 50f)
            filter.setArg("mode", 0f)
            filter.setArg("balance", 0f)
            filter.setArg("brightness", 0f)
            filter.setArg("contrast", 0f)
            filter.setArg("color_scheme", 0f)
            filter.setArg("sub_aspect_ratio", 0f)
            // The default 50 becomes about 0.414 after completeProgram's square-root mapping (sqrt
            // 0.5 × 2 − 1). completeProgram's own fallback of 0 maps to −1.
            filter.setArg("coverage", 50f)
            filter.initLocusFields()
            return filter
        }
    }

    override fun getName(): String = "glitch_static2"

    override fun isIntensityBlendable(): Boolean = true

    override fun mirrorTexture(): Boolean = false

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid
    override fun getProgramFileName(): String = "glitch_static2"

    override fun copy(): Filter {
        val filter = Static2()
        copyChildren(filter)
        return filter
    }

    /**
     * Unlike Static and the streak filters, this class returns false here and does not override
     * supplyInverseModelTransform.
     */
    override fun doInverseModelTransform(): Boolean {
        return false
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        program.add("u_ColorScheme", 21, Filter.getFloat("color_scheme", args, 0f))
        // Regularity 100, the create default, gives a variability of 0.
        program.add("u_Variability", 21, 100f - Filter.getFloat("regularity", args, 100f))
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 100f))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))
        program.add("u_Mode", 21, Filter.getFloat("mode", args, 0f))
        program.add("u_Balance", 21, Filter.getFloat("balance", args, 0f))
        // maps coverage 0..100 onto -1..1 through a square root
        program.add("u_Coverage", 21, Math.pow(Filter.getFloat("coverage",
                args, 0f) * 0.01, 0.5).toFloat() * 2.0 - 1.0)
        // Exponential mapping 1.03^−x: 0 gives 1, 10 gives about 0.744, and negative values give
        // results above 1, so the uniform stays positive.
        program.add("u_SubAspectRatio", 21, Math.pow(1.03, -Filter.getFloat("sub_aspect_ratio",
                args, 0f).toDouble()).toFloat())

        program.add("u_Brightness", 21,
                Filter.getFloat("brightness", args, 0f))

        // Contrast is piecewise. Negative values scale linearly, from 0 at −100 up to just under
        // 1. Non-negative values grow quadratically: 0 gives 1, 50 gives 3.5 and 100 gives 11.
        val n = Filter.getFloat("contrast", args, 0f)
        program.add("u_Contrast", 21, if (n < 0) ((n + 100f) / 100f)
                                        else n * n / 1000 + 1)
    }
}
