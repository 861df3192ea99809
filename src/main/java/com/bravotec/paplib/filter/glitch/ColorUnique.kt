/*
 * Runs the glitch_color_unique GL program over a source filter placed by a model transform from
 * the caller's angle and scale. create fixes mode at 0 and intensity at 100, so the caller chooses
 * just count, angle and scale, and it calls initLocusFields after the last setArg. completeProgram
 * passes intensity, count and mode as uniforms, with no phase, and binds a second texture only
 * when the args carry a source2 bitmap, which create does not set.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class ColorUnique : ImageGeomTransformGL() {
    companion object {
        val TAG = ColorUnique::class.java .toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, count: Int, angle: Float, scale: Float) : Filter {
            val res = ColorUnique()
            res.setArg("source", source)
            res.setArg("intensity", 100f)
            res.setArg("count", count)
            res.setArg("mode", 0)
            res.setArg("model_x", 0f)
            res.setArg("model_y", 0f)
            res.setArg("model_angle", angle)
            res.setArg("model_scale", scale)
            res.initLocusFields()
            return res
        }
    }

    override fun isIntensityBlendable() = true

    override fun getProgramFileName() = "glitch_color_unique"

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun mirrorTexture() = false

    override fun doInverseModelTransform() = true

    override fun getName() = "glitch_color_unique"

    override fun completeProgram(
            program: GLFrameBufferWorker.DefaultProgram,
            args: HashMap<String, Value>,
            outWidth: Float,
            outHeight: Float,
            evalContext: EvalContext
    ) {
        // The fallback of 0 applies only when the intensity key is absent; create stores 100, so
        // only a filter whose args lack the key sends 0.
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))

        program.add("u_Count", 10, Filter.getInt("count", args, 4))

        program.add("u_Mode", 10, Filter.getInt("mode", args, 0))

        val source2 = Filter.getBitmap("source2", args, null)
        if (source2 == null) {
            // no second source: all-zero texture transform
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        } else {
            // Both ratios are floats: outWidth and outHeight are already Float, and source2.width
            // is converted before dividing, so 3x2 gives 1.5, not 1.
            var outAR = outWidth / outHeight
            var sourceAR: Float = source2.width.toFloat() / source2.height
            val transform = ImageTransformGL.getFitTransform(
                sourceAR, outAR,
                0f, 0f, 1f, 0f
            )

            program.addTextureRepeat(1, source2, transform.array)
        }
    }

    override fun copy(): Filter {
        val res = ColorUnique()
        copyChildren(res)
        return res
    }
}
