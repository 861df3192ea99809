/*
 * Sets up a GPU filter that runs the perspective_sphere shader program, placing the source in 3D
 * with a model matrix built from position, scale and two rotation arguments. completeProgram reads
 * the args and builds that matrix and its inverse. It adds both to the given program together with
 * count, intensity, balance, background-mode and three colour uniforms. create fills in a default
 * argument set, and getProgramUid gives every instance the same uid.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class SphereGL : ImageGeomTransformGL() {
    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val px = getFloat("model_x", args, 0.0f)
        val py = getFloat("model_y", args, 0.0f)
        val rotx = getFloat("rotation_x", args, 0.0f)
        val roty = getFloat("rotation_y", args, 0.0f)
        val pz = getFloat("model_scale", args, 1.0f)
        val rotzRad = getFloat("model_angle", args, 0.0f)

        // The matrix moves the model to (model_x, model_y, -model_scale), so a larger scale pushes
        // it further along negative z. Matrix4f post-multiplies, so the two rotations act on
        // points before that move.
        val model = Matrix4f()
        model.translate(px, py, -pz)
        // Each rotation unit is 60 degrees: rotation_x 0.5 turns 30 degrees about the y axis,
        // while rotation_y turns about the x axis with its sign flipped.
        model.rotate(rotx * 60.0f, 0.0f, 1.0f, 0.0f)
        model.rotate(-roty * 60.0f, 1.0f, 0.0f, 0.0f)

        // The copy comes first because inverse() works in place, and inverting model itself would
        // upload the wrong forward transform.
        val invModel = Matrix4f(model.array)
        invModel.inverse()

        program.add("u_Model3DTransform", 34, model.array)

        // supplyInverseModelTransform returns true in this class, so the inverse is always added.
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, invModel.array)
        }

        program.add("u_Count", 21, getFloat("count", args, 0.0f))
        // Intensity and reflectivity are mapped so that 50 gives 0 and 0 gives 100. The create
        // defaults of intensity 50 and reflectivity 35 therefore give 0 and 30.
        program.add("u_Intensity", 21, 100.0f - getFloat("intensity", args, 0.0f) * 2.0f)
        program.add("u_Balance", 21, 100.0f - 2.0f * getFloat("reflectivity", args, 0.0f))

        // complete uniform values
        val bkgMode = getString("background_mode", args, Constants.DOUBLE_PLANE)
        program.add("u_BackgroundMode", 10, when (bkgMode) {
            Constants.DOUBLE_PLANE -> 1
            Constants.BOX_MAP -> 2
            else -> 0
        })
        // Each colour is a packed Android colour int converted by colorToFloat4, and it defaults
        // to gray when unset.
        program.add("u_ObjectColor", 24, colorToFloat4(getInt("color3", args, Color.GRAY)))
        program.add("u_GlowColor", 24, colorToFloat4(getInt("color4", args, Color.GRAY)))
        program.add("u_BkgColor", 24, colorToFloat4(getInt("color5", args, Color.GRAY)))
    }

    override fun getName(): String {
        return "perspective_sphere_gl"
    }

    override fun getProgramFileName(): String {
        return "perspective_sphere"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return SphereGL.uid
    }

    override fun copy(): Filter {
        val f = SphereGL()
        copyChildren(f)
        return f
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = SphereGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val f = SphereGL()
            f.setArg("source", source)
            f.setArg("background_mode", Constants.DOUBLE_PLANE)
            f.setArg("model_scale", Constant(1.0f))
            f.setArg("rotation_x", Constant(rx))
            f.setArg("rotation_y", Constant(ry))
            f.setArg("rotation_z", Constant(0.0f))
            f.setArg("model_x", Constant(0f))
            f.setArg("model_y", Constant(0f))
            f.setArg("view_scale", Constant(scale))
            f.setArg("view_x", Constant(0f))
            f.setArg("view_y", Constant(0f))
            f.setArg("view_angle", Constant(0f))
            f.setArg("count", 1)
            f.setArg("intensity", 50.0)
            f.setArg("reflectivity", 35.0)
            f.setArg("color3", Color.GRAY)
            f.setArg("color4", Color.BLACK)
            f.setArg("color5", Color.GRAY)
            return f
        }
    }
}
