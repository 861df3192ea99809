/*
 * Sets up a GL filter that renders a torus in perspective. completeProgram builds a model matrix
 * from translation and rotation args and sends it with its inverse. It then sends count,
 * perturbation and radius as floats, remaps intensity and reflectivity, turns background_mode into
 * an integer code, and converts three colours to vec4 uniforms. getProgramUid ignores args and
 * returns one shared uid, and getProgramFileName always names "perspective_torus". create returns
 * a torus two units back, with a double-plane background and preset material values.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix4f
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class TorusGL : ImageGeomTransformGL() {


    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val transX = Filter.getFloat("model_x", args, 0f)
        val transY = Filter.getFloat("model_y", args, 0f)
        val rotX = Filter.getFloat("rotation_x", args, 0f)
        val rotY = Filter.getFloat("rotation_y", args, 0f)
        val scale = Filter.getFloat("model_scale", args, 1f)
        Filter.getFloat("model_angle", args, 0f)

        // Matrix4f post-multiplies, so points get the x tilt, then the y turn, then the
        // translation to depth -scale, which is -2 with create's model_scale.
        val mat = Matrix4f()
        mat.translate(transX, transY, -scale)
        // Degrees at 60 per unit: rotation_x 0.5 turns the model 30 degrees about y.
        mat.rotate(rotX * (30*2).toFloat(), 0f, 1f, 0f) // xrot denotes horizontal rotation in viewer's space
        // The sign flip makes rotation_y 0.5 a -30 degree turn about x.
        mat.rotate(-rotY * (30*2).toFloat(), 1f, 0f, 0f) // yrot denotes vertical rotation in viewer's space

        // The copy is needed because inverse() changes the matrix it is called on, and mat must
        // stay the forward transform.
        val inv = Matrix4f(mat.array)
        inv.inverse()

        program.add("u_Model3DTransform", UniformType.uniformmat4, mat.array)

        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", UniformType.uniformmat4, inv.array)
        }

        // Unlike intensity, count goes to the shader as a float, with a default of 0 when missing.
        program.add("u_Count", UniformType.uniform1f, Filter.getFloat("count", args, 0f))
        // Inverts and doubles the 0..100 slider sense: intensity 50 gives 0, 0 gives 100, and 100
        // gives -100.
        program.add("u_Intensity", UniformType.uniform1f, 100f-2*Filter.getFloat("intensity", args, 0f))
        program.add("u_Perturbation", UniformType.uniform1f, Filter.getFloat("perturbation", args, 0f))
        // The same remap as intensity: create's reflectivity of 35 becomes 30.
        program.add("u_Balance", UniformType.uniform1f, 100f-2*Filter.getFloat("reflectivity", args, 0f))
        program.add("u_Radius", UniformType.uniform1f, Filter.getFloat("radius", args, 0f))

        // A missing background_mode counts as DOUBLE_PLANE; DOUBLE_PLANE maps to 1, BOX_MAP to 2,
        // and any other string to 0.
        val bkm = Filter.getString("background_mode", args, Constants.DOUBLE_PLANE)
        val bkmv: Int
        if (bkm == Constants.DOUBLE_PLANE) {
            bkmv = 1
        } else {
            if (bkm == Constants.BOX_MAP) {
                bkmv = 2
            } else {
                bkmv = 0
            }
        }
        program.add("u_BackgroundMode", UniformType.uniform1i, bkmv)
        // colorToFloat4 converts each packed colour int into four floats; all three colours
        // default to gray when missing.
        program.add("u_ObjectColor", UniformType.uniform4fv, colorToFloat4(Filter.getInt("color3", args, Color.GRAY)))
        program.add("u_GlowColor", UniformType.uniform4fv, colorToFloat4(Filter.getInt("color4", args, Color.GRAY)))
        program.add("u_BkgColor", UniformType.uniform4fv, colorToFloat4(Filter.getInt("color5", args, Color.GRAY)))

    }

    override fun copy(): Filter {
        val fltTransform = TorusGL()
        copyChildren(fltTransform)
        return fltTransform
    }

    /**
     * A single uid serves every instance and every args map.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "perspective_torus"
    }

    override fun getProgramFileName(): String {
        return "perspective_torus"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = TorusGL::class.java.toString()

        /**
         * Generated once when the companion is initialised and shared by all TorusGL instances.
         */
        internal var uid = GLUtilities.generateUid()

        /**
         * The scale parameter only sets view_scale, while model_scale is fixed at 2; count,
         * intensity, radius, reflectivity, perturbation and the colours are set as plain values,
         * not Constants.
         */
        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val out = TorusGL()
            out.setArg("source", source)
            out.setArg("background_mode", Constants.DOUBLE_PLANE)
            out.setArg("model_scale", Constant(2.0f))
            out.setArg("rotation_x", Constant(rx))
            out.setArg("rotation_y", Constant(ry))
            out.setArg("rotation_z", Constant(0f))
            out.setArg("model_x", Constant(0f))
            out.setArg("model_y", Constant(0f))
            out.setArg("view_scale", Constant(scale))
            out.setArg("view_x", Constant(0f))
            out.setArg("view_y", Constant(0f))
            out.setArg("view_angle", Constant(0f))
            out.setArg("count", 1)
            out.setArg("intensity", 50.0)
            out.setArg("radius", 25.0)
            out.setArg("reflectivity", 35.0)
            out.setArg("perturbation", 0.0)
            out.setArg("color3", Color.GRAY)
            out.setArg("color4", Color.BLACK)
            out.setArg("color5", Color.GRAY)
            return out
        }
    }
}
