/*
 * Builds a two-input blend filter in the same pattern: create stores eight named arguments plus
 * fixed model_x 0, model_y 0, model_scale 1 and model_angle 0. completeProgram reads them back
 * with fallbacks and sends them as u_Kbase, u_Krel, u_Kabs, u_Intensity, u_Radius and u_Angle. The
 * phase argument is the one that becomes u_Angle. A bitmap from source2, if there is one, goes to
 * texture unit 1 with a fit transform computed from the two aspect ratios.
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

class LocalDiffBlendGL : ImageGeomTransformGL() {
    companion object {
        val TAG = LocalDiffBlendGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        /**
         * k1, k2 and k3 are stored as blend1, blend2 and blend3, and completeProgram sends those
         * as u_Kbase, u_Krel and u_Kabs.
         */
        @JvmStatic
        fun create(source: Filter?, source2: Filter?, k1: Float, k2: Float,
                   k3: Float, intensity: Float, radius: Float, phase: Float): Filter {
            val result = LocalDiffBlendGL()
            result.setArg("source", source)
            result.setArg("source2", source2)
            result.setArg("intensity", intensity)
            result.setArg("blend1", k1)
            result.setArg("blend2", k2)
            result.setArg("blend3", k3)
            result.setArg("radius", radius)
            result.setArg("phase", phase)
            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_scale", 1f)
            result.setArg("model_angle", 0f)
            return result
        }
    }

    override fun getName() = "local_diff_blend_gl"
    override fun getProgramFileName() = "combine_blend_localdiff"

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun isIntensityBlendable() = true
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // A missing blend1 falls back to 1.0, while blend2 and blend3 fall back to 0.0.
        program.add("u_Kbase", 21, getFloat("blend1", args, 1.0f))
        program.add("u_Krel", 21, getFloat("blend2", args, 0.0f))
        program.add("u_Kabs", 21, getFloat("blend3", args, 0.0f))
        // Unlike the other arguments, a missing intensity falls back to getDefaultIntensity()
        // rather than to a constant.
        program.add("u_Intensity", 21, getFloat("intensity", args, this.getDefaultIntensity()))
        program.add("u_Radius", 21, getFloat("radius", args, 0.0f))
        program.add("u_Angle", 21, getFloat("phase", args, 0.0f))

        val bitmap2 = getBitmap("source2", args, null)
        // When source2 yields no bitmap, no second texture is bound, and all the values above are
        // still set.
        if (bitmap2 != null) {
            val textureAspectRatio = bitmap2.width.toFloat() / bitmap2.height.toFloat()
            val renderAspectRatio = outWidth / outHeight
            val textureUnitIndex = 1
            val transform = ImageTransformGL.getFitTransform(textureAspectRatio, renderAspectRatio, 0.0f, 0.0f, 1.0f, 0.0f)
            program.addTexture(textureUnitIndex, bitmap2, transform.array)
        }
    }

    /**
     * No arguments are set here; the copy gets its state only through copyChildren.
     */
    override fun copy(): Filter {
        val filter = LocalDiffBlendGL()
        copyChildren(filter)
        return filter
    }

}
