/*
 * Configures a GL geometric-transform filter that draws its source through the "fractal_axial_sym"
 * program. The base class supplies the shared pipeline and the view, model and texture transforms.
 * completeProgram only adds four extra uniforms from the evaluated argument map: a perspective
 * distance, line thickness, a colour and a repeat count. create builds an instance with every
 * argument those steps read already set.
 */
package com.bravotec.paplib.filter.fractal

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class IteratedAxialSymmetryGL : ImageGeomTransformGL() {

    override fun getProgramFileName(): String = "fractal_axial_sym"

    /**
     * Every instance returns the same companion uid whatever the arguments hold, so all instances
     * of this class report one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long = Companion.uid

    override fun copy(): Filter {
        val iterated = IteratedAxialSymmetryGL()
        copyChildren(iterated)
        return iterated
    }

    override fun getName(): String = "fractal_axial_sym"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val perspective = getFloat("perspective", args, 0f)
        // Turns the perspective angle (radians) into a distance as tan(π/2 − p). For example p =
        // π/4 gives 1, and smaller angles give larger distances. p = 0 gives a very large but
        // finite value, because the double π/2 is not exact.
        val viewDistance = Math.tan((Math.PI / 2.0) - perspective).toFloat()
        val thickness = getFloat("thickness", args, 0f)
        val color1 = getInt("color1", args, android.graphics.Color.BLACK)
        program.add("u_Perspective", 21, viewDistance)
        program.add("u_Thickness", 21, thickness)
        program.add("u_Color1", 24, colorToFloat4(color1))
        // count is read as an Int with default 1 and is passed on without clamping.
        program.add("u_Count", 10, getInt("count", args, 1))
    }

    companion object {

        internal var uid = GLUtilities.generateUid()

        val TAG = IteratedAxialSymmetryGL::class.java.toString()

        /**
         * axisAngle becomes model_angle and viewAngle becomes view_angle. Everything else starts
         * neutral: zero offsets, unit scales and aspect ratio, zero perspective and thickness, one
         * iteration and a black colour.
         */
        fun create(source: Filter, axisAngle: Float, viewAngle: Float): Filter {
            val axis = IteratedAxialSymmetryGL()
            axis.setArg("source", source)
            axis.setArg("perspective", 0f)
            axis.setArg("count", 1)

            axis.setArg("view_x", 0f)
            axis.setArg("view_y", 0f)
            axis.setArg("view_angle", viewAngle)
            axis.setArg("view_scale", 1f)

            axis.setArg("model_x", 0f)
            axis.setArg("model_y", 0f)
            axis.setArg("model_angle", axisAngle)
            axis.setArg("model_scale", 1f)

            axis.setArg("tex_x", 0f)
            axis.setArg("tex_y", 0f)
            axis.setArg("tex_angle", 0f)
            axis.setArg("tex_scale", 1f)
            axis.setArg("aspect_ratio", 1f)

            axis.setArg("thickness", 0f)
            axis.setArg("color1", android.graphics.Color.BLACK)
            return axis
        }
    }
}
