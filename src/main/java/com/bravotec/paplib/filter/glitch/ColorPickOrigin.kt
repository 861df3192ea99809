/*
 * Runs the glitch_color_pick_origin GL program over a source filter through a model transform
 * built from the caller's angle and scale, with model_x and model_y starting at 0. create fills
 * every argument it needs, including the caller's mode and count, and calls initLocusFields only
 * after the last of them. completeProgram turns the stored intensity, phase, count and mode into
 * uniforms and adds source2 as a repeating second texture when the args hold one.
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

class ColorPickOrigin : ImageGeomTransformGL() {
    companion object {
        val TAG = ColorPickOrigin::class.java .toString()
        /**
         * uid is made once for the class, and getProgramUid returns it whatever the args, so all
         * instances share one program identity.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, mode: Int, count: Int, angle: Float, scale: Float) : Filter {
            val res = ColorPickOrigin()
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

    override fun getProgramFileName() = "glitch_color_pick_origin"

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun mirrorTexture() = false

    override fun doInverseModelTransform() = true

    override fun getName() = "glitch_color_pick_origin"

    override fun completeProgram(
            program: GLFrameBufferWorker.DefaultProgram,
            args: HashMap<String, Value>,
            outWidth: Float,
            outHeight: Float,
            evalContext: EvalContext
    ) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, 0f))
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f))

        program.add("u_Count", 10, Filter.getInt("count", args, 4))

        program.add("u_Mode", 10, Filter.getInt("mode", args, 0))

        // create never sets source2, so unless it is added to the args later, a filter built
        // through create takes the first branch.
        val source2 = Filter.getBitmap("source2", args, null)
        if (source2 == null) {
            // no second source: all-zero texture transform
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        } else {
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
        // copy starts from a bare instance and relies on copyChildren for its state; the defaults
        // that create sets are not reapplied here.
        val res = ColorPickOrigin()
        copyChildren(res)
        return res
    }
}
