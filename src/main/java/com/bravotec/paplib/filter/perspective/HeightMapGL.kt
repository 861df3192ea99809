/*
 * Supplies the uniforms for a continuous height-map shader: intensity, colour scheme, an optional
 * second bitmap fitted to the output's aspect ratio, and a model matrix with its inverse built
 * from position, rotation and depth. getProgramUid returns one class-wide id for every instance,
 * and create presets rotation, scale and intensity.
 */
package com.bravotec.paplib.filter.perspective

import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class HeightMapGL : ImageGeomTransformGL() {

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
        program.add("u_ColorScheme", 21, getFloat("color_scheme", args, 0.0f))

        val source2 = getBitmap("source2", args, null)
        if (source2 != null) {
            // A 1000x500 bitmap gives 2.0 here. When source2 is absent, nothing at all is added
            // for index 1.
            val ar1 = source2.width.toFloat() / source2.height.toFloat()
            program.addTexture(1, source2, ImageTransformGL.getFitTransform(ar1, outWidth/outHeight, 0.0f, 0.0f, 1.0f, 0.0f).array)
        }

        val tx = getFloat("model_x", args, 0.0f)
        val ty = getFloat("model_y", args, 0.0f)
        val rx = getFloat("rotation_x", args, 0.0f)
        val ry = getFloat("rotation_y", args, 0.0f)
        val s = getFloat("model_scale", args, 1.0f)
        getFloat("model_angle", args, 0.0f)

        val mxform = Matrix4f()
        // Because rotate post-multiplies, points are tilted about X by -ry*60 degrees, then turned
        // about Y by rx*60 degrees, then shifted by (tx, ty, -s).
        mxform.translate(tx, ty, -s)
        mxform.rotate(rx*60.0f, 0.0f, 1.0f, 0.0f)
        mxform.rotate(-ry*60.0f, 1.0f, 0.0f, 0.0f)

        // The matrix is copied before inversion because inverse() rewrites the matrix it is called
        // on.
        val invmxform = Matrix4f(mxform.array)
        invmxform.inverse()

        program.add("u_Model3DTransform", 34, mxform.array)
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, invmxform.array)
        }
    }

    override fun copy(): Filter {
        return HeightMapGL().apply {
            this@HeightMapGL.copyChildren(this)
        }
    }

    /**
     * The same uid serves every instance, whatever the args.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        // The filter's name differs from the program file name returned below.
        return "planar_height_map"
    }

    override fun getProgramFileName(): String {
        return "perspective_continuous_height_map"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        internal var uid : Long = GLUtilities.generateUid()
        val TAG = HeightMapGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float): Filter {
            return HeightMapGL().apply {
                setArg("source", source)
                setArg("model_scale", Constant(1.0f))
                setArg("rotation_x", Constant(rx))
                setArg("rotation_y", Constant(ry))
                setArg("rotation_z", Constant(0.0f))
                setArg("model_x", Constant(0.0f))
                setArg("model_y", Constant(0.0f))

                setArg("view_scale", Constant(scale))
                setArg("view_x", Constant(0.0f))
                setArg("view_y", Constant(0.0f))
                setArg("view_angle", Constant(0.0f))

                setArg("intensity", Constant(intensity))
                setArg("color_scheme", Constant(0.0f))
            }
        }
    }
}
