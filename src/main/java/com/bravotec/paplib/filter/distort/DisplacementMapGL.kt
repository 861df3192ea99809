/*
 * Drives a displacement map shader that distorts source using a second image, source2, bound as an
 * extra texture. The create overloads differ only in whether source2 is passed separately and in
 * the model scale. The two-argument one reuses source as its own map. completeProgram squares and
 * scales intensity, passes phase, and binds the source2 bitmap, when there is one, with a fit
 * transform matched to the output aspect.
 */
package com.bravotec.paplib.filter.distort

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class DisplacementMapGL : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // The uniform below is intensity squared times 0.01, so 10 gives 1 and 50 gives 25.
        val intensity = getFloat("intensity", args, defaultIntensity)
        // 21 is the uniform type code used for float uniforms
        program.add("u_Intensity", 21, intensity * intensity * 0.01f)

        program.add("u_Phase", 21, getFloat("phase", args, 0f))

        // With no source2 bitmap the texture step is skipped and nothing is bound to slot 1.
        val bmp = getBitmap("source2", args, null)
        bmp?.let {
            // Aspect is width over height, so a 200 by 100 bitmap gives 2. It goes to
            // getFitTransform with outWidth / outHeight and the fixed arguments 0, 0, 1, 0.
            val aspect = it.width.toFloat() / it.height
            val transform = ImageTransformGL.getFitTransform(aspect, outWidth / outHeight, 0f, 0f, 1f, 0f)
            program.addTexture(1, it, transform.array)
        }
    }

    override fun getName(): String {
        return NAME
    }

    override fun getProgramFileName(): String {
        return PROGRAM_NAME
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        val ret = DisplacementMapGL()
        copyChildren(ret)
        return ret
    }

    override fun isIntensityBlendable() = true

    companion object {
        val TAG = DisplacementMapGL::class.java.toString()

        const val NAME = "displacementmap_gl"
        internal var uid = GLUtilities.generateUid()

        private const val PROGRAM_NAME = "distort_displacementmap"

        /**
         * Uses source for both source and source2, so the image displaces itself.
         */
        @JvmStatic fun create(source: Filter?, intensity: Float): Filter {
            val out = DisplacementMapGL()
            out.setArg("source", source)
            out.setArg("source2", source)
            out.setArg("intensity", intensity)

            out.setArg("model_x", 0.0f)
            out.setArg("model_y", 0.0f)
            out.setArg("model_scale", 1.0f)
            out.setArg("model_angle", 0.0f)

            out.setArg("phase", 0.0f)
            return out
        }

        @JvmStatic fun create(source: Filter?, source2: Filter?, intensity: Float): Filter {
            val out = DisplacementMapGL()
            out.setArg("source", source)
            out.setArg("source2", source2)
            out.setArg("intensity", intensity)

            out.setArg("model_x", 0.0f)
            out.setArg("model_y", 0.0f)
            out.setArg("model_scale", 1.0f)
            out.setArg("model_angle", 0.0f)

            out.setArg("phase", 0.0f)
            return out
        }

        /**
         * Same as the three-argument overload, except that model_scale comes from scale instead of
         * 1.
         */
        @JvmStatic fun create(source: Filter?, source2: Filter?, intensity: Float, scale: Float): Filter {
            val out = DisplacementMapGL()
            out.setArg("source", source)
            out.setArg("source2", source2)
            out.setArg("intensity", intensity)

            out.setArg("model_x", 0.0f)
            out.setArg("model_y", 0.0f)
            out.setArg("model_scale", scale)
            out.setArg("model_angle", 0.0f)

            out.setArg("phase", 0.0f)
            return out
        }
    }
}
