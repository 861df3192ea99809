/*
 * Builds a two-input blend filter: the factory methods store named arguments, and completeProgram
 * later reads them back with fallbacks and sets them on the GL program. blend1 and blend2 are sent
 * as u_K1 and u_K2, with hardness and vignetting alongside them. When source2 resolves to a
 * bitmap, that bitmap is bound on texture unit 1 with a transform derived from its aspect ratio
 * and the output's. Every instance reports the same program uid.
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

class LinearBlendGL : ImageGeomTransformGL() {
    companion object {
        val TAG = LinearBlendGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        /**
         * This shorter form of the six-argument factory sets vignetting and hardness to 0, and
         * sets model_x 0, model_y 0, model_scale 1 and model_angle 0.
         */
        @JvmStatic
        fun create(source: Filter?, source2: Filter?, k1: Float, k2: Float): Filter {
            val f = LinearBlendGL()
            f.setArg("source", source)
            f.setArg("source2", source2)
            f.setArg("blend1", k1)
            f.setArg("blend2", k2)
            f.setArg("vignetting", 0f)
            f.setArg("hardness", 0f)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_scale", 1f)
            f.setArg("model_angle", 0f)
            return f
        }

        @JvmStatic
        fun create(source: Filter?, source2: Filter?, k1: Float, k2: Float, vignetting: Float, hardness: Float): Filter {
            val f = LinearBlendGL()
            f.setArg("source", source)
            f.setArg("source2", source2)
            f.setArg("blend1", k1)
            f.setArg("blend2", k2)
            f.setArg("vignetting", vignetting)
            f.setArg("hardness", hardness)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_scale", 1f)
            f.setArg("model_angle", 0f)
            return f
        }
    }

    /**
     * Fallbacks apply when an argument is absent: blend1 falls back to 1.0 and the other three to
     * 0.0, so a filter built without them passes K1 as 1 and K2 as 0.
     */
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_K1", 21, getFloat("blend1", args, 1.0f))
        program.add("u_K2", 21, getFloat("blend2", args, 0.0f))
        program.add("u_Hardness", 21, getFloat("hardness", args, 0.0f))
        program.add("u_Vignetting", 21, getFloat("vignetting", args, 0.0f))
        val bitmap2 = getBitmap("source2", args, null)
        if (bitmap2 != null) {
            // Example: a 1000x500 source2 gives a ratio of 2.0 and a 1080x1920 output gives
            // 0.5625, and getFitTransform receives both ratios.
            val textureAspectRatio = bitmap2.width.toFloat() / bitmap2.height.toFloat()
            val renderAspectRatio = outWidth / outHeight
            val textureUnitIndex = 1
            // The transform is passed to the program as its array together with the bitmap and the
            // texture unit index.
            val transform = ImageTransformGL.getFitTransform(textureAspectRatio, renderAspectRatio, 0.0f, 0.0f, 1.0f, 0.0f)
            program.addTexture(textureUnitIndex, bitmap2, transform.array)
        }
    }

    override fun copy(): Filter {
        val filter = LinearBlendGL()
        copyChildren(filter)
        return filter
    }

    /**
     * uid is generated once in the companion, so args never change the result.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun getName() = "linear_blend_gl"
    override fun getProgramFileName() = "combine_blend_linear"
    override fun isIntensityBlendable() = true

}
