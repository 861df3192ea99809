/*
 * Drives a GL geometric-transform filter using the mirror_hex_kaleidoscope shader program.
 * completeProgram sends three uniforms: a fixed u_AxialSym of 1, the perspective converted to a
 * cotangent, and the offset. create presets identity transforms, with the caller's scale placed in
 * model_scale and offset set to 0.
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

class HexKaleidoscopeGL : ImageGeomTransformGL() {
    override fun getName(): String = "hex_kaleidoscope_gl"

    override fun getProgramFileName(): String = "mirror_hex_kaleidoscope"

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        getFloat("count", args, 6f)
        // cotangent of the perspective angle (radians)
        val c = Math.PI / 2 - getFloat("perspective", args, 0f).toDouble()
        val perspective = Math.tan(c).toFloat()
        getFloat("regularity", args, 100f)
        getFloat("roundedness", args, 0f)
        // This uniform receives the constant 1 on every call, independent of any argument.
        program.add("u_AxialSym", 10, 1)
        program.add("u_Perspective", 21, perspective)
        // Defaults to 0 when absent, the same value create presets.
        val offset = getFloat("offset", args, 0f)
        program.add("u_Offset", 21, offset)

    }

    override fun copy(): Filter {
        val ret = HexKaleidoscopeGL()
        copyChildren(ret)
        return ret
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // Shared by all instances and independent of args.
        return uid
    }

    companion object {

        internal var uid = GLUtilities.generateUid()
        val TAG = HexKaleidoscopeGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, scale: Float): Filter {
            // Only model_scale takes the caller's value; positions and angles are 0, and the other
            // scales and aspect_ratio are 1.
            val f = HexKaleidoscopeGL()
            f.setArg("source", source)
            f.setArg("perspective", 0f)
            f.setArg("view_x", 0f)
            f.setArg("view_y", 0f)
            f.setArg("view_angle", 0f)
            f.setArg("view_scale", 1f)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_angle", 0f)
            f.setArg("model_scale", scale)
            f.setArg("tex_x", 0F)
            f.setArg("tex_y", 0F)
            f.setArg("tex_angle", 0F)
            f.setArg("tex_scale", 1F)
            f.setArg("aspect_ratio", 1F)
            f.setArg("offset", 0f)
            return f
        }

    }
}
