/*
 * Turns a filter's argument map into float uniforms for the glitch_iterated_recttiles GL program,
 * on top of the geometry handling in ImageGeomTransformGL. The create overloads fill the map with
 * the source, the view, model and texture transforms, and the effect settings. completeProgram
 * later reads these back and reshapes the perspective and aspect values before adding six
 * uniforms. Every instance reports the one uid made when the companion loads, whatever its args.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class IteratedRectTilesGL : ImageGeomTransformGL()
{
    override fun getName(): String = "glitch_iterated_recttiles"

    override fun getProgramFileName(): String = "glitch_iterated_recttiles"

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val perspective_angle = getFloat("perspective", args, 0f)
        // Passes the tangent of the angle's complement. pi/4 gives 1, and 0 gives tan(pi/2), which
        // in double arithmetic is a very large finite number rather than infinity.
        val perspective_tan = Math.tan(Math.PI / 2 - perspective_angle).toFloat()
        val distortion = getFloat("distortion", args, 0f)
        val aspect_ratio = getFloat("sub_aspect_ratio", args, 0f)
        val intensity = getFloat("intensity", args, defaultIntensity)
        // Falls back to defaultIntensity, not 0, when the arg is absent; both create overloads
        // write a value for it.
        val color_bleed = getFloat("lowres_color_bleed", args, defaultIntensity)

        program.add("u_Distortion", 21, distortion)
        program.add("u_Perspective", 21, perspective_tan)
        // Sends 1.03 raised to the arg, so 0 gives 1, 10 gives about 1.344, and negative values
        // give less than 1; finite input always yields a positive factor.
        program.add("u_SubAspectRatio", 21, Math.pow(1.03, aspect_ratio.toDouble()).toFloat())
        program.add("u_Intensity", 21, intensity)
        program.add("u_LowResColorBleed", 21, color_bleed)
        program.add("u_Count", 21, getFloat("count", args, 0f))
    }

    override fun copy(): Filter {
        val r = IteratedRectTilesGL()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = IteratedRectTilesGL::class.java.toString()
        internal var uid: Long = GLUtilities.generateUid()

        /**
         * Sets each transform arg to identity except model_scale, which takes scale. Perspective,
         * sub_aspect_ratio and colour bleed start at 0, and the Int count is stored as a float.
         */
        @JvmStatic fun create(source: Filter?, count: Int, intensity: Float, distortion: Float, scale: Float): Filter {
            val r = IteratedRectTilesGL()
            r.setArg("source", source)
            r.setArg("perspective", 0.0f)
            r.setArg("count", count.toFloat())
            r.setArg("view_x", 0.0f)
            r.setArg("view_y", 0.0f)
            r.setArg("view_angle", 0.0f)
            r.setArg("view_scale", 1.0f)
            r.setArg("model_x", 0.0f)
            r.setArg("model_y", 0.0f)
            r.setArg("model_angle", 0.0f)
            r.setArg("model_scale", scale)
            r.setArg("tex_x", 0.0f)
            r.setArg("tex_y", 0.0f)
            r.setArg("tex_angle", 0.0f)
            r.setArg("tex_scale", 1.0f)

            r.setArg("intensity", intensity)
            r.setArg("distortion", distortion)
            r.setArg("sub_aspect_ratio", 0.0f)
            r.setArg("lowres_color_bleed", 0.0f)
            r.initLocusFields()
            return r
        }

        @JvmStatic fun create(source: Filter, count: Int, tx: Float, ty: Float, scale: Float, intensity: Float, distortion: Float, colorBleed: Float, rotationAngle: Float, perspectiveAngle: Float): Filter {
            // Starts from the basic overload, then overwrites model position, view angle, colour
            // bleed and perspective; initLocusFields runs again after these writes.
            val r = create(source, count, intensity, distortion, scale)

            r.setArg("perspective", Constant(perspectiveAngle))
            r.setArg("model_x", tx)
            r.setArg("model_y", ty)
            r.setArg("view_angle", rotationAngle)
            r.setArg("lowres_color_bleed", colorBleed)
            r.setArg("perspective", perspectiveAngle)
            r.initLocusFields()
            return r
        }
    }
}
