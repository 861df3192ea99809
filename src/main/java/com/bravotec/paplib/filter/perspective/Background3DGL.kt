/*
 * Supplies the uniforms for the background_3d GL program. completeProgram builds the same model
 * transform and inverse as the other perspective filters, then encodes the background_mode string
 * as an integer and uploads color1 as four floats. getProgramUid returns one uid shared by every
 * instance. create fills the geometry arguments with Constants but passes the mode string and the
 * color as raw values.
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

class Background3DGL() : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val modelX = getFloat("model_x", args, 0.0f)
        val modelY = getFloat("model_y", args, 0.0f)
        val rotationX = getFloat("rotation_x", args, 0.0f)
        val rotationY = getFloat("rotation_y", args, 0.0f)
        val modelScale = getFloat("model_scale", args, 1.0f)
        getFloat("model_angle", args, 0.0f) // model_angle is read but not applied
        val stransform = Matrix4f()
        // With post-multiplication, a vertex is rotated about X, then about Y (both in degrees,
        // each input times 60), then translated to depth -model_scale.
        stransform.translate(modelX, modelY, -modelScale)
        stransform.rotate(rotationX * 60, 0.0f, 1.0f, 0.0f)
        stransform.rotate(-rotationY * 60, 1.0f, 0.0f, 0.0f)
        // The matrix is copied first because inverse() changes it in place.
        val istransform = Matrix4f(stransform.getArray())
        istransform.inverse()
        program.add("u_Model3DTransform", 34, stransform.getArray())
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, istransform.getArray())
        }

        val mode = getString("background_mode", args, Constants.DOUBLE_PLANE)
        // DOUBLE_PLANE maps to 1, BOX_MAP to 2 and any other string to 0; with no background_mode
        // set, the default DOUBLE_PLANE gives 1.
        program.add("u_BackgroundMode", 10, if (mode == Constants.DOUBLE_PLANE) 1 else if (mode == Constants.BOX_MAP) 2 else 0)

        // Without color1 the color is fully transparent black, while create sets black at alpha
        // 128, so a filter built by create shades differently from one whose argument was removed.
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.argb(0, 0, 0, 0))))
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val filter = Background3DGL()
        copyChildren(filter)
        return filter
    }

    override fun getName(): String {
        return "background_3d"
    }

    override fun getProgramFileName(): String {
        return "perspective_background"
    }

    override fun getProgramUid(args: java.util.HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        /**
         * The uid is generated once for the class, so all instances report the same program uid
         * whatever their arguments.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = Background3DGL::class.java.toString()
        @JvmStatic
        fun create(source: Filter?, mode: String,
                   rx: Float,
                   ry: Float,
                   scale: Float): Filter {
            val im = Background3DGL()
            im.setArg("source", source)
            im.setArg("background_mode", mode)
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
            im.setArg("color1", Color.argb(128, 0, 0, 0))
            return im
        }
    }
}
