/*
 * Sets up a GPU pixelation pass whose only extra uniform is an aspect ratio derived from
 * sub_aspect_ratio, on top of the position, angle and scale handled by ImageGeomTransformGL.
 * create fills the args and then calls initLocusFields, and completeProgram reads the ratio back
 * at render time.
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
import kotlin.math.pow

class PixelateGradient : ImageGeomTransformGL() {
    override fun getName(): String = "glitch_pixelate_gradient"

    public override fun copy(): Filter {
        val filter = PixelateGradient()
        copyChildren(filter)
        return filter
    }

    public override fun getProgramUid(args: HashMap<String, Value>): Long {
        return PixelateGradient.uid
    }

    public override fun getProgramFileName(): String {
        return "glitch_pixelate_gradient"
    }

    public override fun isIntensityBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    public override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // The arg is used as an exponent of 1.05, so 0 maps to 1.0, -14 to about 0.505 and the
        // default 100 to about 131.5; every input yields a positive ratio.
        program.add(
            "u_SubAspectRatio",
            21,
            1.05.pow(getFloat("sub_aspect_ratio", args, 100.0f).toDouble()).toFloat()
        )
    }

    companion object {
        val TAG: String = PixelateGradient::class.java.toString()
        /**
         * Generated once for the class, so every instance returns it from getProgramUid.
         */
        internal var uid: Long = GLUtilities.generateUid()

        /**
         * sub_aspect_ratio starts at 0, so a new instance has a ratio of 1.0 until the arg
         * changes.
         */
        @JvmStatic
        fun create(source: Filter?, scale: Float): Filter {
            val d = PixelateGradient()
            d.setArg("source", source)
            d.setArg("model_x", 0.0f)
            d.setArg("model_y", 0.0f)
            d.setArg("model_angle", 0.0f)
            d.setArg("model_scale", scale)
            d.setArg("sub_aspect_ratio", 0.0)
            d.initLocusFields()
            return d
        }
    }
}
