/*
 * Supplies the uniforms for the avg_cube GL program. completeProgram reads its float arguments,
 * using a default when one is absent, and builds a 4x4 model transform from a translation and two
 * rotations. It uploads that transform and its inverse, along with intensity and dampening.
 * getProgramFileName names the shader source, and getProgramUid returns one uid shared by every
 * instance. create is the factory that fills every argument with a Constant.
 */
package com.bravotec.paplib.filter.perspective

import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class AvgCubeGL() : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, getDefaultIntensity()))
        program.add("u_Dampening", 21, getFloat("dampening", args, 0.0f))
        val modelX = getFloat("model_x", args, 0.0f)
        val modelY = getFloat("model_y", args, 0.0f)
        val rotationX = getFloat("rotation_x", args, 0.0f)
        val rotationY = getFloat("rotation_y", args, 0.0f)
        val modelScale = getFloat("model_scale", args, 1.0f)
        getFloat("model_angle", args, 0.0f) // model_angle is read but not applied
        val stransform = Matrix4f()
        // Matrix4f post-multiplies, so the matrix is T·Ry·Rx and a vertex is rotated about X
        // first, then about Y, then moved; the default model_scale of 1 places the model at z =
        // -1.
        stransform.translate(modelX, modelY, -modelScale)
        // Matrix4f.rotate takes degrees, so an input of 0.5 turns 30 degrees about Y; rotation_y
        // turns about X with its sign flipped, so 0.5 gives -30 degrees.
        stransform.rotate(rotationX * 60, 0.0f, 1.0f, 0.0f)
        stransform.rotate(-rotationY * 60, 1.0f, 0.0f, 0.0f)
        // The copy is needed because inverse() works in place; inverting stransform itself would
        // upload the inverse as the forward transform.
        val istransform = Matrix4f(stransform.getArray())
        istransform.inverse()
        program.add("u_Model3DTransform", 34, stransform.getArray())
        // The override below returns true and the class is final, so for this filter the inverse
        // is always sent.
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, istransform.getArray())
        }
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }


    override fun copy(): Filter {
        val filter = AvgCubeGL()
        copyChildren(filter)
        return filter
    }

    override fun getName(): String {
        return "avg_cube"
    }

    override fun getProgramFileName(): String {
        return "perspective_avg_cube"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = AvgCubeGL::class.java.toString()
        @JvmStatic
        fun create(source: Filter?, rx: Float, ry: Float, scale: Float, intensity: Float): Filter {
            val im = AvgCubeGL()
            im.setArg("source", source)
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
            im.setArg("intensity", Constant(intensity))
            im.setArg("dampening", Constant(0.0f))
            return im
        }
    }
}
