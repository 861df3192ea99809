/*
 * Sets up a GPU per-pixel hue-hills effect. completeProgram binds intensity and saturation as
 * uniforms, along with a model matrix built from position, scale and angle, which it passes as
 * u_ModelTransform. The create factory stores a source, a position at the origin, unit scale, the
 * given intensity and zero saturation. Every instance gives the companion uid as its program id,
 * so all instances share one program whatever their arguments.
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

class HueHillsGL : ImagePerPixelTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Both values fall back to 0 when absent, not to defaultIntensity.
        val intensity = getFloat("intensity", args, 0.0f)
        val saturation = getFloat("saturation", args, 0.0f)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Saturation", 21, saturation)
        val x = getFloat("model_x", args, 0.0f)
        val y = getFloat("model_y", args, 0.0f)
        val scale = getFloat("model_scale", args, 1.0f)
        val angle = getFloat("model_angle", args, 0.0f)
        // model_angle is read here even though create never stores it, so instances made by the
        // factory use the fallback of 0.
        val transform = ImageTransformGL.getTransform(x, y, scale, angle)
        program.add("u_ModelTransform", 33, transform.array)
    }

    override fun copy(): Filter {
        val f = HueHillsGL()
        copyChildren(f)
        return f
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "hue_hills_gl"
    }

    override fun getProgramFileName(): String {
        return "color_hue_hills"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = HueHillsGL::class.java.toString()
        /**
         * Generated once when the class is initialized, and shared by the new instances that
         * copy() returns.
         */
        internal var uid: Long = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val f = HueHillsGL()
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
