/*
 * Runs the glitch_color_pick_local GL program over a source filter positioned by a model
 * transform, with only count, angle and scale chosen by the caller. create stores mode as 0f and
 * fixed starting values for intensity and phase, then calls initLocusFields after the last setArg.
 * completeProgram reads the map back into uniforms and binds source2 as a second, repeating
 * texture when such a bitmap is in the args; create itself never sets source2.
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

class ColorPickLocal : ImageGeomTransformGL() {
    companion object {
        val TAG = ColorPickLocal::class.java .toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, count: Int, angle: Float, scale: Float) : Filter {
            val res = ColorPickLocal()
            res.setArg("source", source)
            res.setArg("intensity", 100f)
            res.setArg("phase", 0f)
            res.setArg("mode", 0f)
            res.setArg("count", count)
            res.setArg("model_x", 0f)
            res.setArg("model_y", 0f)
            res.setArg("model_angle", angle)
            res.setArg("model_scale", scale)
            res.initLocusFields()
            return res
        }
    }

    override fun isIntensityBlendable() = true

    override fun getProgramFileName() = "glitch_color_pick_local"

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun mirrorTexture() = false

    override fun doInverseModelTransform() = true

    override fun getName() = "glitch_color_pick_local"

    override fun completeProgram(
            program: GLFrameBufferWorker.DefaultProgram,
            args: HashMap<String, Value>,
            outWidth: Float,
            outHeight: Float,
            evalContext: EvalContext
    ) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f))
        // create stores mode as a float, and it is read here with getFloat under the same code as
        // intensity and phase; keep the two in step if its type changes.
        program.add("u_Mode", 21, Filter.getFloat("mode", args, 0f))
        program.add("u_Count", 10, Filter.getInt("count", args, 4))

        val source2 = Filter.getBitmap("source2", args, null)
        if (source2 == null) {
            // no second source: all-zero texture transform
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        } else {
            var outAR = outWidth / outHeight
            // With 1920x1080 output and a 1000x500 source2, outAR is about 1.78 and sourceAR is
            // 2.0, and both go to getFitTransform.
            var sourceAR: Float = source2.width.toFloat() / source2.height
            val transform = ImageTransformGL.getFitTransform(
                sourceAR, outAR,
                0f, 0f, 1f, 0f
            )

            program.addTextureRepeat(1, source2, transform.array)
        }
    }

    override fun copy(): Filter {
        val res = ColorPickLocal()
        copyChildren(res)
        return res
    }
}
