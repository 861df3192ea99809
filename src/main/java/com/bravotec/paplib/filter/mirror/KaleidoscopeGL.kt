/*
 * Feeds a GL geometric-transform filter built on the mirror_kaleidoscope shader program.
 * completeProgram reads count, perspective, regularity and roundedness from the argument map,
 * converts perspective to a cotangent, and uploads all four as uniforms. Two create overloads fill
 * the argument map: one varies only the count, and the other also sets the view position and the
 * texture offset, angle and scale. Both presets use identity values for everything else. The uid
 * in the companion gives every instance one shared program id.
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

class KaleidoscopeGL : ImageGeomTransformGL() {

    override fun getName(): String = "kaleidoscope_gl"

    override fun getProgramFileName(): String = "mirror_kaleidoscope"

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Defaults to 6 when count is absent.
        val count = getFloat("count", args, 6f)

        // cotangent of the perspective angle (radians)
        val c = Math.PI / 2 - getFloat("perspective", args, 0f).toDouble()
        val perspective = Math.tan(c).toFloat()

        // The fallbacks of 100 and 0 match what both create overloads preset, so a filter built
        // without them renders the same way.
        val regularity = getFloat("regularity", args, 100f)
        val roundedness = getFloat("roundedness", args, 0f)

        program.add("u_Count", 21, count)
        program.add("u_Perspective", 21, perspective)
        program.add("u_Regularity", 21, regularity)
        program.add("u_Roundedness", 21, roundedness)
    }

    override fun copy(): Filter {
        val ret = KaleidoscopeGL()
        // No fields are declared here, so the base class's copyChildren carries everything the
        // copy receives.
        copyChildren(ret)
        return ret
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // Returns the companion uid whatever args holds, so the choice of program never depends on
        // argument values.
        return uid
    }

    companion object {

        /**
         * Created once, when the companion is initialized, and shared by every KaleidoscopeGL
         * instance.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG: String = KaleidoscopeGL::class.java.toString()

        /**
         * count is the only argument taken from the caller; every transform starts at identity,
         * with regularity at 100 and roundedness at 0.
         */
        @JvmStatic fun create(source: Filter, count: Float): Filter {
            val f = KaleidoscopeGL()
            f.setArg("source", source)
            f.setArg("count", count)
            f.setArg("perspective", 0f)
            f.setArg("view_x", 0f)
            f.setArg("view_y", 0f)
            f.setArg("view_angle", 0f)
            f.setArg("view_scale", 1f)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_angle", 0f)
            f.setArg("model_scale", 1f)
            f.setArg("tex_x", 0F)
            f.setArg("tex_y", 0F)
            f.setArg("tex_angle", 0F)
            f.setArg("tex_scale", 1F)
            f.setArg("regularity", 100f)
            f.setArg("roundedness", 0f)
            f.setArg("aspect_ratio", 1F)
            return f
        }

        /**
         * Unlike the first overload, scale and phase here go to tex_scale and tex_angle, not to
         * the model transform. tx and ty set tex_x and tex_y, and viewX and viewY set the view
         * offset. For example, passing scale 2 leaves model_scale at 1 and sets tex_scale to 2.
         */
        @JvmStatic fun create(source: Filter,
                      tx: Float, ty: Float,
                      viewX: Float, viewY: Float,
                      count: Float, phase: Float, scale: Float): Filter {
            val f = KaleidoscopeGL()
            f.setArg("source", source)
            f.setArg("count", count)
            f.setArg("perspective", 0f)
            f.setArg("view_x", viewX)
            f.setArg("view_y", viewY)
            f.setArg("view_angle", 0f)
            f.setArg("view_scale", 1f)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_angle", 0f)
            f.setArg("model_scale", 1f)
            f.setArg("tex_x", tx)
            f.setArg("tex_y", ty)
            f.setArg("tex_angle", phase)
            f.setArg("tex_scale", scale)
            f.setArg("regularity", 100f)
            f.setArg("roundedness", 0f)
            f.setArg("aspect_ratio", 1F)
            return f
        }

    }
}
