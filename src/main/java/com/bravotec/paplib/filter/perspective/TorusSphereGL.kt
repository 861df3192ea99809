/*
 * Sends the torus-and-sphere shader its uniforms. completeProgram builds the model matrix and its
 * inverse the same way HeightMapReflectLightGL does, then remaps intensity and reflectivity into a
 * range that runs 100 down to −100. It turns the background mode name into an int code and adds
 * three colours. create sets every arg that completeProgram reads. All instances share one uid.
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

/**
 * A sphere inside a torus ring, both carrying the picture, drawn by the "perspective_torus_sphere"
 * shader with the same model, background and colour uniforms as TorusGL.
 */
class TorusSphereGL : ImageGeomTransformGL() {
    override fun getName() = "perspective_torus_sphere"

    override fun getProgramFileName() = "perspective_torus_sphere"

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun isIntensityBlendable() = true

    override fun supplyInverseModelTransform() = true

    override fun copy(): Filter {
        val result = TorusSphereGL()
        copyChildren(result)
        return result
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val model = Matrix4f()
        // Points are rotated first, then moved by (model_x, model_y) and pushed model_scale units
        // along −z.
        model.translate(Filter.getFloat("model_x", args, 0f), Filter.getFloat("model_y", args, 0f), -Filter.getFloat("model_scale", args, 1f))
        // A rotation value of 1 is 60°, because rotate takes degrees. rotation_x turns about y,
        // and rotation_y, negated, turns about x.
        model.rotate(Filter.getFloat("rotation_x", args, 0f) * 60, 0f, 1f, 0f)
        model.rotate(-Filter.getFloat("rotation_y", args, 0f) * 60, 1f, 0f, 0f)
        // inverse() works in place, so it runs on a second matrix built from the model's array.
        val imodel = Matrix4f(model.array)
        imodel.inverse()

        program.add("u_Model3DTransform", 34, model.array)
        if (supplyInverseModelTransform())
            program.add("u_InverseModel3DTransform", 34, imodel.array)

        // count is read and sent as a float, although create stores the int 1.
        program.add("u_Count", 21, Filter.getFloat("count", args, 0f))
        // The uniform is 100 − 2·intensity: create's 50 gives 0, 0 gives 100, and 100 gives −100.
        // The fallback of 0 gives 100.
        program.add("u_Intensity", 21, 100 - 2 * Filter.getFloat("intensity", args, 0f))
        // The same remap applies to reflectivity: create's 35 gives 30.
        program.add("u_Balance", 21, 100 - 2 * Filter.getFloat("reflectivity", args, 0f))
        program.add("u_Radius", 21, Filter.getFloat("radius", args, 0f))
        // The mode string is matched exactly: DOUBLE_PLANE gives 1, BOX_MAP gives 2, and anything
        // else gives 0. The fallback passed is DOUBLE_PLANE.
        program.add("u_BackgroundMode", 10, when (Filter.getString("background_mode", args, Constants.DOUBLE_PLANE)) {
            Constants.DOUBLE_PLANE -> 1
            Constants.BOX_MAP -> 2
            else -> 0
        })
        // All three colours fall back to gray, while create sets color4 to black.
        program.add("u_ObjectColor", 24, colorToFloat4(Filter.getInt("color3", args, Color.GRAY)))
        program.add("u_GlowColor", 24, colorToFloat4(Filter.getInt("color4", args, Color.GRAY)))
        program.add("u_BkgColor", 24, colorToFloat4(Filter.getInt("color5", args, Color.GRAY)))
    }

    companion object {
        val TAG = TorusSphereGL::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val f = TorusSphereGL()
            f.setArg("source", source)
            f.setArg("background_mode", Constants.DOUBLE_PLANE)
            // The model is pushed two units along −z, where HeightMapReflectLightGL uses one.
            f.setArg("model_scale", Constant(2.0f))
            f.setArg("rotation_x", Constant(rx))
            f.setArg("rotation_y", Constant(ry))
            f.setArg("rotation_z", Constant(0.0f))
            f.setArg("model_x", Constant(0.0f))
            f.setArg("model_y", Constant(0.0f))
            // The caller's scale goes to view_scale, not model_scale.
            f.setArg("view_scale", Constant(scale))
            f.setArg("view_x", Constant(0.0f))
            f.setArg("view_y", Constant(0.0f))
            f.setArg("view_angle", Constant(0.0f))
            f.setArg("count", 1)
            f.setArg("intensity", 50.0)
            f.setArg("radius", 25.0)
            f.setArg("reflectivity", 35.0)
            f.setArg("color3", Color.GRAY)
            f.setArg("color4", Color.BLACK)
            f.setArg("color5", Color.GRAY)
            return f
        }
    }
}
