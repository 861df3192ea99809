/*
 * Sets up a GL geometry-transform filter for a triangle kaleidoscope, loading its shader from the
 * program file "mirror_hex_kaleidoscope". create fills the argument map with a source and identity
 * transforms, except for the model scale. completeProgram then sends three uniforms: a fixed
 * axial-symmetry int, the perspective value and the offset. As in the other mirror filters, one
 * uid is shared by every instance whatever the args.
 */
package com.bravotec.paplib.filter.mirror

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class TriangleKaleidoscopeGL : ImageGeomTransformGL() {

    override fun getName(): String {
        return "triangle_kaleidoscope_gl"
    }

    override fun getProgramFileName(): String {
        return "mirror_hex_kaleidoscope"
    }

    override fun copy(): Filter {
        val cp = TriangleKaleidoscopeGL()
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
        val count = Filter.getFloat("count", args, 6.0f)
        // Perspective in radians p becomes tan(pi/2 - p), so p = 0 gives about 1.633e16 and p =
        // pi/4 gives 1.
        val perspAngle = Math.tan(Math.PI / 2 - Filter.getFloat("perspective", args, 0.0f).toDouble()).toFloat()
        val regularity = Filter.getFloat("regularity", args, 100.0f)
        val roundedness = Filter.getFloat("roundedness", args, 0.0f)
        // Axial symmetry is always 0 here and goes to the program as an int uniform, not a float.
        val axialSymetry = 0
        // 10 is the int uniform type, 21 the float one
        program.add("u_AxialSym", 10, axialSymetry)
        program.add("u_Perspective", 21, perspAngle)
        program.add("u_Offset", 21, Filter.getFloat("offset", args, 0.0f))
    }

    companion object {

        val TAG = TriangleKaleidoscopeGL::class.java.toString()
        /**
         * This uid is made once, when the companion object is initialised, and getProgramUid
         * returns it for every instance.
         */
        internal var uid = GLUtilities.generateUid()

        fun create(source: Filter?, scale: Float): Filter {
            val mt = TriangleKaleidoscopeGL()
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
            mt.setArg("aspect_ratio", 1.0f)
            // An offset of 0 matches the default in completeProgram.
            mt.setArg("offset", 0.0f)
            return mt
        }
    }
}
