/*
 * Sets up a GL geometric-transform filter that renders through the shader program named by
 * getProgramFileName. Per render, completeProgram reads the perspective, thickness and color1
 * arguments and passes them to that program as uniforms. The companion's create builds an instance
 * with identity view, model and texture transforms, so only the axis angle and the view angle
 * differ from neutral.
 */
package com.bravotec.paplib.filter.mirror

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class AxialSymmetryGL : ImageGeomTransformGL() {

    override fun getName(): String = "axial_sym_gl"

    override fun getProgramFileName(): String = "mirror_axial_sym"

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // cotangent of the perspective angle (radians)
        val c = Math.PI / 2 - getFloat("perspective", args, 0f).toDouble()
        val perspective = Math.tan(c).toFloat()

        val thickness = getFloat("thickness", args, 0f)
        // When color1 is absent it falls back to opaque black, matching the value create presets;
        // colorToFloat4 turns the packed int into the four floats sent as u_Color1.
        val color1 = getInt("color1", args, android.graphics.Color.BLACK)

        program.add("u_Perspective", 21, perspective)
        program.add("u_Thickness", 21, thickness)
        program.add("u_Color1", 24, colorToFloat4(color1))
    }

    override fun copy(): Filter {
        val ret = AxialSymmetryGL()
        // The class has no instance fields, so the empty constructor plus the base class's
        // copyChildren is all that fills the copy.
        copyChildren(ret)
        return ret
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // Ignores args and returns the class-wide uid, so every AxialSymmetryGL instance reports
        // the same program id.
        return uid
    }

    companion object {

        /**
         * Generated once, when the companion object is first initialized, and shared by all
         * instances of this class.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG: String = AxialSymmetryGL::class.java.toString()

        /**
         * axisAngle = axis of symmetry
         * viewAngle = clocking
         */
        fun create(source: Filter, axisAngle: Float, viewAngle: Float): Filter {
            // Offsets and angles start at 0, and scales and the aspect ratio start at 1;
            // view_angle and model_angle are the only values taken from the caller.
            val f = AxialSymmetryGL()
            f.setArg("source", source)
            f.setArg("perspective", 0f)
            f.setArg("view_x", 0f)
            f.setArg("view_y", 0f)
            f.setArg("view_angle", viewAngle)
            f.setArg("view_scale", 1f)
            f.setArg("model_x", 0f)
            f.setArg("model_y", 0f)
            f.setArg("model_angle", axisAngle)
            f.setArg("model_scale", 1f)
            f.setArg("tex_x", 0F)
            f.setArg("tex_y", 0F)
            f.setArg("tex_angle", 0F)
            f.setArg("tex_scale", 1F)
            f.setArg("aspect_ratio", 1F)
            f.setArg("thickness", 0f)
            f.setArg("color1", android.graphics.Color.BLACK)
            return f
        }
    }
}
