/*
 * Configures a GPU distortion filter that runs the "distort_polar_inverse" shader program over one
 * source image. The factory seeds model offset and scale from the caller, neutral texture and view
 * transforms, and zero dampening; unlike its sibling factories it takes no blend value and sets no
 * blend argument. completeProgram reads the evaluated arguments with defaults, uploads dampening,
 * intensity and mirror, then a fit transform for the texture plus a separate phase taken from the
 * texture's horizontal offset.
 */
package com.bravotec.paplib.filter.polar

import com.bravotec.paplib.filter.Constant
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

class PolarInverseGL : ImageGeomTransformGL() {

    companion object {
        val TAG = PolarInverseGL::class.java.toString()
        /**
         * Initialised once per class load; getProgramUid returns it for every instance.
         */
        internal var uid = GLUtilities.generateUid()

        /**
         * No blend parameter: completeProgram below uploads no u_Blend uniform.
         */
        @JvmStatic
        fun create(
            source: Filter?, tx: Float, ty: Float, scale: Float,
            intensity: Float, mirror: Boolean
        ): Filter = PolarInverseGL().also { filter ->
            with(filter) {
                setArg("source", source)
                setArg("model_scale", Constant(scale))
                setArg("model_angle", 0f)
                setArg("model_x", Constant(tx))
                setArg("model_y", Constant(ty))
                setArg("tex_scale", 1f)
                setArg("tex_angle", 0f)
                setArg("tex_x", 0f)
                setArg("tex_y", 0f)
                // View transform starts at identity: scale 1, angle 0, no offset.
                setArg("view_scale", 1f)
                setArg("view_angle", 0f)
                setArg("view_x", 0f)
                setArg("view_y", 0f)
                setArg("intensity", Constant(intensity))
                setArg("dampening", Constant(0f))
                setArg("aspect_ratio", Constant(1f))
                setArg("mirror", mirror)
            }
        }
    }

    /**
     * The new filter receives its arguments only via copyChildren; there are no fields here to
     * copy.
     */
    override fun copy(): Filter {
        val r = PolarInverseGL()
        copyChildren(r)
        return r
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
        outWidth: Float, outHeight: Float, evalContext: EvalContext
    ) {
        val dampening = getFloat("dampening", args, 0.0f)
        // A missing "intensity" yields getDefaultIntensity(), not zero.
        val intensity = getFloat("intensity", args, getDefaultIntensity())
        val mirror = getBoolean("mirror", args, false)

        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
        // true becomes 1 and false becomes 0 for the shader.
        program.add("u_Mirror", 10, if (mirror) 1 else 0)

        val bitmap = getBitmap("source", args)
        // e.g. 800x600 gives about 1.33; a height of 0 gives Infinity because the division is in
        // floats.
        val aspectRatio = bitmap.width.toFloat() / bitmap.height

        val x = getFloat("tex_x", args, 0.0f)
        val y = getFloat("tex_y", args, 0.0f)
        val scale = getFloat("tex_scale", args, 1.0f)
        val angle = getFloat("tex_angle", args, 0.0f)

        // tex_x is passed separately as the phase, not through the fit transform
        program.add(
            "u_Tex0Transform",
            33,
            ImageTransformGL.getFitTransform(
                aspectRatio, outWidth / outHeight, 0.0f,
                y, scale, angle
            ).array
        )
        // Sent unchanged, e.g. tex_x = -0.5 reaches the shader as -0.5.
        program.add("u_Phase", 21, x)
    }

    override fun getProgramFileName(): String {
        return "distort_polar_inverse"
    }

    /**
     * Independent of args, so one compiled program id serves the whole class.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "polar_inverse_gl"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }
}
