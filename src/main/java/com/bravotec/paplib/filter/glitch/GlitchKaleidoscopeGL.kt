/*
 * Sets up the "glitch_kaleidoscope" shader for a geometric image transform. The create factories
 * fill an argument map with source, intensity, count and the full set of view, model and tex
 * transform values. completeProgram later reads intensity, count, perspective, regularity and
 * roundedness back from the evaluated args, using fallbacks, and uploads them as uniforms.
 * getProgramUid returns the same companion uid for any args, so the id never varies with the
 * argument values.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap
import kotlin.math.tan

class GlitchKaleidoscopeGL
    : ImageGeomTransformGL() {

    // Ignores args and returns the class-wide uid, which is the same for every instance and every
    // argument set.
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "glitch_kaleidoscope"
    }

    override fun getProgramFileName(): String {
        return "glitch_kaleidoscope"
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // retrieve passed in args:
        program.add("u_Intensity", 21, getFloat("intensity", args, 50f))
        // Falls back to 6 when no count argument is present, matching neither factory's explicit
        // value.
        val count = getFloat("count", args, 6f)
        // The uniform holds tan(π/2 − p), which is cot(p), computed in Double and narrowed to
        // Float. For p = π/4 it gives 1. For the default p = 0 the tangent is taken next to π/2,
        // so the shader gets a very large value rather than an error.
        val perspective = tan(Math.PI / 2f - getFloat("perspective", args, 0f)).toFloat()
        // Defaults to 100, the same value both factories store.
        val regularity = getFloat("regularity", args, 100f)
        val roundedness = getFloat("roundedness", args, 0f)

        // Each derived value is uploaded with the same type code 21 used for u_Intensity.
        program.add("u_Count", 21, count)
        program.add("u_Perspective", 21, perspective)
        program.add("u_Regularity", 21, regularity)
        program.add("u_Roundedness", 21, roundedness)
    }

    // Builds a new instance and lets copyChildren carry this filter's children onto it, so the
    // copy keeps the same type and program uid.
    override fun copy(): Filter {
        val result = GlitchKaleidoscopeGL()
        copyChildren(result)
        return result
    }

    companion object {
        val TAG = GlitchKaleidoscopeGL::class.java.toString()
        /**
         * Generated once, when the companion is first initialised. Because it is an internal var,
         * code in the same module can replace it.
         */
        internal var uid = GLUtilities.generateUid()

        /**
         * Sets every transform to neutral values (zero offsets and angles, scale 1), perspective
         * to 0, regularity to 100 and roundedness to 0. Source may be null.
         */
        @JvmStatic fun create(source: Filter?,
                              intensity: Float,
                              count: Float): Filter {
            val result = GlitchKaleidoscopeGL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            result.setArg("count", count)
            result.setArg("perspective", 0f)
            result.setArg("view_x", 0f)
            result.setArg("view_y", 0f)
            result.setArg("view_angle", 0f)
            result.setArg("view_scale", 1f)
            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_angle", 0f)
            result.setArg("model_scale", 1f)
            result.setArg("tex_x", 0f)
            result.setArg("tex_y", 0f)
            result.setArg("tex_angle", 0f)
            result.setArg("tex_scale", 1f)
            result.setArg("regularity", 100f)
            result.setArg("roundedness", 0f) // off
            result.initLocusFields(6)
            return result
        }

        /**
         * Same defaults as the short factory, except that viewX and viewY go to view_x and view_y,
         * and tx, ty, phase and scale go to tex_x, tex_y, tex_angle and tex_scale.
         */
        @JvmStatic fun create(source: Filter?,
                              intensity: Float,
                              tx: Float,
                              ty: Float,
                              viewX: Float,
                              viewY: Float,
                              count: Float,
                              phase: Float,
                              scale: Float): Filter {
            val result = GlitchKaleidoscopeGL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            result.setArg("count", count)
            result.setArg("perspective", 0f)
            result.setArg("view_x", viewX)
            result.setArg("view_y", viewY)
            result.setArg("view_angle", 0f)
            result.setArg("view_scale", 1f)
            result.setArg("model_x", 0f)
            result.setArg("model_y", 0f)
            result.setArg("model_angle", 0f)
            result.setArg("model_scale", 1f)
            result.setArg("tex_x", tx)
            result.setArg("tex_y", ty)
            result.setArg("tex_angle", phase)
            result.setArg("tex_scale", scale)
            result.setArg("regularity", 100f)
            result.setArg("roundedness", 0f) // off
            result.initLocusFields(6)
            return result
        }
    }
}
