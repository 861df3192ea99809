/*
 * Sets up a GPU per-pixel hue-tunnel effect. completeProgram binds intensity, saturation and a hue
 * offset, read from the "hue_offsets" key, as uniforms. It then passes the inverse of a model
 * matrix built from position and scale as u_ModelTransform. No rotation is applied: the angle is
 * fixed at 0, and any model_angle argument is never read. The create factory sets a position at
 * the origin, unit scale, zero hue offset and zero saturation.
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

class HueTunnelGL : ImagePerPixelTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        val intensity = getFloat("intensity", args, 0.0f)
        val saturation = getFloat("saturation", args, 0.0f)
        // The lookup uses the plural key hue_offsets, which is the key that create writes.
        val hueOffset = getFloat("hue_offsets", args, 0.0f)

        program.add("u_Intensity", 21, intensity)
        program.add("u_Saturation", 21, saturation)
        program.add("u_HueOffset", 21, hueOffset)

        val x = getFloat("model_x", args, 0.0f)
        val y = getFloat("model_y", args, 0.0f)
        val scale = getFloat("model_scale", args, 1.0f)
        // The matrix is inverted before upload, unlike in HueFanGL and HueHillsGL, which pass the
        // result of getTransform directly.
        val transform =
            ImageTransformGL.inverse(ImageTransformGL.getTransform(x, y, scale, 0f))
        program.add("u_ModelTransform", 33, transform.array)
    }

    override fun copy(): Filter {
        val f = HueTunnelGL()
        copyChildren(f)
        return f
    }

    /**
     * Every instance returns the same companion uid, whatever its arguments.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "hue_tunnel_gl"
    }

    override fun getProgramFileName(): String {
        return "color_hue_tunnel"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = HueTunnelGL::class.java.toString()
        internal var uid: Long = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val f = HueTunnelGL()
            f.setArg("source", source)
            f.setArg("model_x", 0.0f)
            f.setArg("model_y", 0.0f)
            f.setArg("model_scale", 1.0f)
            f.setArg("intensity", intensity)
            f.setArg("hue_offsets", 0.0f)
            f.setArg("saturation", 0.0f)
            return f
        }
    }
}
