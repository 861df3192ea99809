/*
 * Turns the hexagon tiling args into float uniforms. Perspective and sub-aspect ratio are reshaped
 * first, and the other args pass through unchanged. create sets the view, model and tex groups to
 * identity values except model position and scale. The short create form supplies zero offset and
 * zero colour bleed. All instances share one uid.
 */
package com.bravotec.paplib.filter.mirror

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

/**
 * Hexagonal tiling filter. Its uniforms match RectTilesGL and TriangleTilesGL, and it also
 * requests the inverse model transform.
 */
class HexTilesGL : ImageGeomTransformGL() {

    override fun getName(): String {
        return "hextiles_gl"
    }

    override fun getProgramFileName(): String {
        return "mirror_hextiles"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val cp = HexTilesGL()
        copyChildren(cp)
        return cp
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        // The perspective arg becomes tan(π/2 − p). p = 0 gives tan(π/2), about 1.6e16, and p =
        // π/4 gives 1; the value falls as p grows towards π/2.
        val perspective = Math.tan(Math.PI / 2 - Filter.getFloat("perspective", args, 0.0f).toDouble()).toFloat()
        val distortion = Filter.getFloat("distortion", args, 0.0f)
        var sub_aspect_ratio = Filter.getFloat("sub_aspect_ratio", args, 0.0f)
        val intensity = Filter.getFloat("intensity", args, getDefaultIntensity())
        // A missing lowres_color_bleed falls back to the default intensity, not to 0.
        val colorBleed = Filter.getFloat("lowres_color_bleed", args, getDefaultIntensity())
        // sub_aspect_ratio is used as an exponent of 1.03: 0 gives 1, 10 gives about 1.34, and −10
        // about 0.74.
        sub_aspect_ratio = Math.pow(1.03, sub_aspect_ratio.toDouble()).toFloat()
        // 21 is the float uniform type
        program.add("u_Distortion", 21, distortion)
        program.add("u_Perspective", 21, perspective)
        program.add("u_SubAspectRatio", 21, sub_aspect_ratio)
        program.add("u_Intensity", 21, intensity)
        program.add("u_LowResColorBleed", 21, colorBleed)
    }

    companion object {

        val TAG = HexTilesGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, distortion: Float, scale: Float): Filter {
            // Puts the model at the origin and turns off colour bleed.
            return create(source, intensity, distortion, scale, 0.0f, 0.0f, 0.0f)
        }

        @JvmStatic
        fun create(source: Filter?, intensity: Float, distortion: Float, scale: Float,
                   tx: Float, ty: Float, colorBleed: Float): Filter {
            val ht = HexTilesGL()
            ht.setArg("source", source)
            // Perspective 0 gives the large tan(π/2) value in completeProgram.
            ht.setArg("perspective", 0.0f)
            ht.setArg("view_x", 0.0f)
            ht.setArg("view_y", 0.0f)
            ht.setArg("view_angle", 0.0f)
            ht.setArg("view_scale", 1.0f)
            ht.setArg("model_x", tx)
            ht.setArg("model_y", ty)
            ht.setArg("model_angle", 0.0f)
            ht.setArg("model_scale", scale)
            ht.setArg("tex_x", 0.0f)
            ht.setArg("tex_y", 0.0f)
            ht.setArg("tex_angle", 0.0f)
            ht.setArg("tex_scale", 1.0f)
            ht.setArg("intensity", intensity)
            ht.setArg("distortion", distortion)
            // 0 here becomes a ratio of 1 after the 1.03 power in completeProgram.
            ht.setArg("sub_aspect_ratio", 0.0f)
            ht.setArg("lowres_color_bleed", colorBleed)
            return ht
        }
    }
}
