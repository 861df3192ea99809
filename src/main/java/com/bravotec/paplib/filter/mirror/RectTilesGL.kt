/*
 * Sets up a GL geometry-transform filter for rectangular mirrored tiles, and asks for the inverse
 * model transform. The create methods fill the argument map: the extended one first calls the
 * basic one, then replaces some entries. completeProgram reads distortion, perspective, sub aspect
 * ratio, intensity and colour bleed from the evaluated args. It reshapes two of them and sends all
 * five as float uniforms. The program uid is shared by every instance, whatever the args.
 */
package com.bravotec.paplib.filter.mirror

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class RectTilesGL : ImageGeomTransformGL() {

    override fun getName(): String {
        return "recttiles_gl"
    }

    override fun getProgramFileName(): String {
        return "mirror_recttiles"
    }

    /**
     * Returning true turns on the base class's inverse model transform for this filter.
     */
    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val cp = RectTilesGL()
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
        // Perspective in radians p becomes tan(pi/2 - p), so p = 0 gives about 1.633e16 and p =
        // pi/4 gives 1.
        val perspective = Math.tan(Math.PI / 2 - Filter.getFloat("perspective", args, 0.0f).toDouble()).toFloat()
        val distortion = Filter.getFloat("distortion", args, 0.0f)
        var sub_aspect_ratio = Filter.getFloat("sub_aspect_ratio", args, 0.0f)
        // If intensity is missing, the fallback comes from defaultIntensity on the base class.
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        val colorBleed = Filter.getFloat("lowres_color_bleed", args, defaultIntensity)
        // An exponential map turns the arg into a ratio: 0 gives 1.0, 10 gives about 1.344 and -10
        // gives about 0.744, so opposite signs give reciprocal ratios.
        sub_aspect_ratio = Math.pow(1.03, sub_aspect_ratio.toDouble()).toFloat()
        // 21 is the float uniform type
        program.add("u_Distortion", 21, distortion)
        program.add("u_Perspective", 21, perspective)
        program.add("u_SubAspectRatio", 21, sub_aspect_ratio)
        program.add("u_Intensity", 21, intensity)
        program.add("u_LowResColorBleed", 21, colorBleed)
    }

    companion object {

        val TAG = RectTilesGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        // Basic constructor
        @JvmStatic
        fun create(source: Filter?, intensity: Float, distortion: Float, scale: Float): Filter {
            val mt = RectTilesGL()
            // Tex
            mt.setArg("source", source)
            // Parameters
            mt.setArg("perspective", 0.0f)
            // View
            mt.setArg("view_x", 0.0f)
            mt.setArg("view_y", 0.0f)
            mt.setArg("view_angle", 0.0f)
            mt.setArg("view_scale", 1.0f)
            // Model
            mt.setArg("model_x", 0.0f)
            mt.setArg("model_y", 0.0f)
            mt.setArg("model_angle", 0.0f)
            mt.setArg("model_scale", scale)
            // Tex
            mt.setArg("tex_x", 0.0f)
            mt.setArg("tex_y", 0.0f)
            mt.setArg("tex_angle", 0.0f)
            mt.setArg("tex_scale", 1.0f)
            // Others
            mt.setArg("intensity", intensity)
            mt.setArg("distortion", distortion)
            mt.setArg("sub_aspect_ratio", 0.0f)
            mt.setArg("lowres_color_bleed", 0.0f)
            return mt
        }

        // Extended constructor
        @JvmStatic
        fun create(source: Filter,
                   tx: Float, ty: Float,
                   scale: Float,
                   intensity: Float,
                   distortion: Float,
                   colorBleed: Float, rotationAngle: Float, perspectiveAngle: Float): Filter {
            // The basic create supplies every default, and only the entries below are then
            // changed. tx/ty move the model, not the texture, and rotationAngle turns the view.
            val mt = create(source, intensity, distortion, scale)
            mt.setArg("perspective", Constant(perspectiveAngle))
            mt.setArg("model_x", tx)
            mt.setArg("model_y", ty)
            mt.setArg("view_angle", rotationAngle)
            mt.setArg("lowres_color_bleed", colorBleed)
            mt.setArg("perspective", perspectiveAngle)
            return mt
        }
    }
}
