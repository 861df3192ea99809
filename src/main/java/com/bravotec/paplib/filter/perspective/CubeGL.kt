/*
 * Supplies the uniforms for the perspective_cube GL program. First comes the model transform and
 * its inverse, built as in the other perspective filters. Then come count, intensity and
 * reflectivity after a linear remapping, a background mode code and three colors. completeProgram
 * reads each argument with a default when it is absent, and getProgramUid returns one uid for
 * every instance. create fills the geometry with Constants and sets count, the two strengths and
 * the colors as plain values.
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

import kotlin.jvm.JvmStatic

class CubeGL() : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val modelX = getFloat("model_x", args, 0.0f)
        val modelY = getFloat("model_y", args, 0.0f)
        val rotationX = getFloat("rotation_x", args, 0.0f)
        val rotationY = getFloat("rotation_y", args, 0.0f)
        val modelScale = getFloat("model_scale", args, 1.0f)
        getFloat("model_angle", args, 0.0f) // model_angle is read but not applied
        val stransform = Matrix4f()
        // The translation is post-multiplied first, so vertices are rotated about X, then about Y,
        // then moved to depth -model_scale.
        stransform.translate(modelX, modelY, -modelScale)
        stransform.rotate(rotationX * 60, 0.0f, 1.0f, 0.0f)
        stransform.rotate(-rotationY * 60, 1.0f, 0.0f, 0.0f)
        val istransform = Matrix4f(stransform.getArray())
        // inverse() works in place on the copy, which leaves stransform as the forward transform.
        istransform.inverse()
        program.add("u_Model3DTransform", 34, stransform.getArray())
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, istransform.getArray())
        }

        program.add("u_Count", 21, getFloat("count", args, 0.0f))
        // Both values map as 100 - 2v. The create default intensity of 10 gives 80 and
        // reflectivity 35 gives 30, while an absent argument gives 100 and an input of 50 gives 0.
        program.add("u_Intensity", 21, 100.0f - 2 * getFloat("intensity", args, 0.0f))
        program.add("u_Balance", 21, 100.0f - 2 * getFloat("reflectivity", args, 0.0f))
        val mode = getString("background_mode", args, Constants.DOUBLE_PLANE)
        // This uses the same encoding as Background3DGL: DOUBLE_PLANE is 1, BOX_MAP is 2 and
        // anything else is 0.
        program.add("u_BackgroundMode", 10, if (mode == Constants.DOUBLE_PLANE) 1 else if (mode == Constants.BOX_MAP) 2 else 0)
        // Missing colors fall back to opaque mid grey.
        program.add("u_ObjectColor", 24, colorToFloat4(getInt("color3", args, Color.GRAY)))
        // create sets color4 to black, so the glow falls back to grey only when that argument is
        // removed.
        program.add("u_GlowColor", 24, colorToFloat4(getInt("color4", args, Color.GRAY)))
        program.add("u_BkgColor", 24, colorToFloat4(getInt("color5", args, Color.GRAY)))
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val filter = CubeGL()
        copyChildren(filter)
        return filter
    }

    override fun getName(): String {
        return "perspective_cube_gl"
    }

    override fun getProgramFileName(): String {
        return "perspective_cube"
    }

    override fun getProgramUid(args: java.util.HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = CubeGL::class.java.toString()
        @JvmStatic
        fun create(source: Filter?, rx: Float, ry: Float,
                   scale: Float): Filter {
            val im = CubeGL()
            im.setArg("source", source)
            // The mode is stored as a raw string rather than a Constant, and it equals the default
            // that completeProgram uses when the argument is absent.
            im.setArg("background_mode", Constants.DOUBLE_PLANE)
            im.setArg("model_scale", Constant(1.0f))
            im.setArg("rotation_x", Constant(rx))
            im.setArg("rotation_y", Constant(ry))
            im.setArg("rotation_z", Constant(0.0f))
            im.setArg("model_x", Constant(0.0f))
            im.setArg("model_y", Constant(0.0f))
            im.setArg("view_scale", Constant(scale))
            im.setArg("view_x", Constant(0.0f))
            im.setArg("view_y", Constant(0.0f))
            im.setArg("view_angle", Constant(0.0f))
            im.setArg("count", 1)
            // intensity and reflectivity are passed as Double values, which completeProgram reads
            // through getFloat.
            im.setArg("intensity", 10.0)
            im.setArg("reflectivity", 35.0)
            im.setArg("color3", Color.GRAY)
            im.setArg("color4", Color.BLACK)
            im.setArg("color5", Color.GRAY)
            return im
        }
    }
}
