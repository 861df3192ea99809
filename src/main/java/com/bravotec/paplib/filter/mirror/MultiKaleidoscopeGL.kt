/*
 * Sets up a GL geometry-transform filter that draws a multi-kaleidoscope. A companion create
 * method fills the argument map with a source and with view, model and texture transforms. Later,
 * completeProgram reads count, perspective, variability, seed and blend from the evaluated args
 * and sends them to the program as float uniforms. The program file name and the uid never depend
 * on the args, so every instance maps to one program.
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

class MultiKaleidoscopeGL : ImageGeomTransformGL() {

    override fun getName(): String {
        return "mirror_multi_kaleidoscope"
    }

    override fun getProgramFileName(): String {
        return "mirror_multi_kaleidoscope"
    }

    override fun copy(): Filter {
        // copy makes a new instance and hands it to copyChildren, which copies this filter's child
        // state into it.
        val cp = MultiKaleidoscopeGL()
        copyChildren(cp)
        return cp
    }

    /**
     * Args are ignored here, so all instances share the one uid made when the companion object was
     * initialised.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        // Each getFloat default applies only when the key is missing, so a bare instance gets a
        // count of 6.
        val count = Filter.getFloat("count", args, 6.0f)
        // The perspective arg is an angle in radians and is turned into tan(pi/2 - p): p = 0 gives
        // about 1.633e16, and p = pi/4 gives 1.
        val perspAngle = Math.tan(Math.PI / 2 - Filter.getFloat("perspective", args, 0.0f).toDouble()).toFloat()
        val variability = Filter.getFloat("variability", args, 100.0f)
        val randomSeed = Filter.getFloat("random_seed", args, 0.0f)
        // 21 is the float uniform type
        program.add("u_Count", 21, count)
        program.add("u_Perspective", 21, perspAngle)
        program.add("u_Variability", 21, variability)
        program.add("u_Seed", 21, randomSeed)
        program.add("u_Blend", 21, Filter.getFloat("blend", args, 0.0f))
    }

    companion object {

        val TAG = MultiKaleidoscopeGL::class.java.toString()
        /**
         * This value is generated once per class, not per instance, and every getProgramUid call
         * returns it.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, count: Float, scale: Float): Filter {
            val mt = MultiKaleidoscopeGL()
            // Tex
            mt.setArg("source", source)
            // Parameters
            mt.setArg("count", count)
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
            mt.setArg("blend", 0.0f)
            mt.setArg("variability", 100.0f)
            mt.setArg("random_seed", 0.0f)
            mt.setArg("aspect_ratio", 1.0f)
            return mt
        }

        // Quick constructor
        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, viewX: Float, viewY: Float,
                   count: Float, phase: Float, scale: Float): Filter {
            val mt = MultiKaleidoscopeGL()
            // Tex
            mt.setArg("source", source)
            // Parameters
            mt.setArg("count", count)
            mt.setArg("perspective", 0.0f)
            // View
            mt.setArg("view_x", viewX)
            mt.setArg("view_y", viewY)
            mt.setArg("view_angle", 0.0f)
            mt.setArg("view_scale", 1.0f)
            // Model
            mt.setArg("model_x", 0.0f)
            mt.setArg("model_y", 0.0f)
            mt.setArg("model_angle", 0.0f)
            mt.setArg("model_scale", 1.0f)
            // Tex
            mt.setArg("tex_x", tx)
            mt.setArg("tex_y", ty)
            mt.setArg("tex_angle", phase)
            mt.setArg("tex_scale", scale)
            // Others
            mt.setArg("blend", 0.0f)
            mt.setArg("variability", 100.0f)
            mt.setArg("random_seed", 0.0f)
            mt.setArg("aspect_ratio", 1.0f)
            return mt
        }
    }
}
