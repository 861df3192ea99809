/*
 * Sets up a GPU per-pixel hue-fan effect. completeProgram binds intensity, saturation and count as
 * uniforms. It then builds a model matrix from model_x, model_y, model_scale and model_angle and
 * passes the matrix's array as u_ModelTransform. The create factory gives a source, a position at
 * the origin, unit scale, a count of 1 and zero saturation, and it leaves model_angle to its
 * fallback of 0.
 */
package com.bravotec.paplib.filter.color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.Throws

class HueFanGL : ImagePerPixelTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Unlike the geometric filters here, intensity falls back to 0 rather than to
        // defaultIntensity.
        val intensity = getFloat("intensity", args, 0.0f)
        val saturation = getFloat("saturation", args, 0.0f)
        // Count is read and bound as a float, which matches the 1.0f that create stores.
        val count = getFloat("count", args, 0.0f)

        program.add("u_Intensity", 21, intensity)
        program.add("u_Saturation", 21, saturation)
        program.add("u_Count", 21, count)

        val x = getFloat("model_x", args, 0.0f)
        val y = getFloat("model_y", args, 0.0f)
        val scale = getFloat("model_scale", args, 1.0f)
        val angle = getFloat("model_angle", args, 0.0f)
        // The matrix is passed on as built, not inverted, in contrast to HueTunnelGL.
        val transform = ImageTransformGL.getTransform(x, y, scale, angle)
        program.add("u_ModelTransform", 33, transform.array)
    }

    override fun copy(): Filter {
        val f = HueFanGL()
        copyChildren(f)
        return f
    }

    /**
     * Returns the shared companion uid, whatever the arguments are.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "hue_fan_gl"
    }

    /**
     * The shader file name is set apart from getName, so changing one leaves the other as it is.
     */
    override fun getProgramFileName(): String {
        return "color_hue_fan"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = HueFanGL::class.java.toString()
        internal var uid: Long = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val f = HueFanGL()
            f.setArg("source", source)
            f.setArg("model_x", 0.0f)
            f.setArg("model_y", 0.0f)
            f.setArg("model_scale", 1.0f)
            f.setArg("intensity", intensity)
            f.setArg("count", 1.0f)
            f.setArg("saturation", 0.0f)
            return f
        }
    }

}
