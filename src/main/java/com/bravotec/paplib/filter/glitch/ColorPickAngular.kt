/*
 * Runs the glitch_color_pick_angular GL program over a source filter, placed by a model transform
 * whose angle and scale come from the factory. create fills the argument map with the source,
 * starting values and the caller's mode and count, then calls initLocusFields once all of them are
 * set. completeProgram later reads the same map back and sends intensity, phase, count and mode to
 * the program, adding a second texture only when a source2 bitmap is present.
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

class ColorPickAngular : ImageGeomTransformGL() {
    companion object {
        val TAG = ColorPickAngular::class.java .toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, mode: Int, count: Int, angle: Float, scale: Float) : Filter {
            val res = ColorPickAngular()
            res.setArg("source", source)
            res.setArg("intensity", 100f)
            res.setArg("phase", 0f)
            res.setArg("phase2", 0f)
            res.setArg("count", count)
            res.setArg("mode", mode)
            res.setArg("model_x", 0f)
            res.setArg("model_y", 0f)
            res.setArg("model_angle", angle)
            res.setArg("model_scale", scale)
            res.initLocusFields()
            return res
        }
    }

    override fun isIntensityBlendable() = true

    override fun getProgramFileName() = "glitch_color_pick_angular"

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun mirrorTexture() = false

    override fun doInverseModelTransform() = true

    override fun getName() = "glitch_color_pick_angular"

    override fun completeProgram(
            program: GLFrameBufferWorker.DefaultProgram,
            args: HashMap<String, Value>,
            outWidth: Float,
            outHeight: Float,
            evalContext: EvalContext
    ) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f))

        // The fallbacks 0, 4 and 0 apply only when a key is absent; create always sets count and
        // mode, so a filter built through it sends the caller's values.
        program.add("u_Count", 10, Filter.getInt("count", args, 4))

        program.add("u_Mode", 10, Filter.getInt("mode", args, 0))

        val source2 = Filter.getBitmap("source2", args, null)
        if (source2 == null) {
            // no second source: all-zero texture transform
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        } else {
            var outAR = outWidth / outHeight
            // Width is converted to float before dividing, so a 3x2 bitmap gives 1.5 rather than
            // the integer 1.
            var sourceAR: Float = source2.width.toFloat() / source2.height
            val transform = ImageTransformGL.getFitTransform(
                sourceAR, outAR,
                0f, 0f, 1f, 0f
            )

            program.addTextureRepeat(1, source2, transform.array)
        }
    }

    override fun copy(): Filter {
        val res = ColorPickAngular()
        copyChildren(res)
        return res
    }
}
