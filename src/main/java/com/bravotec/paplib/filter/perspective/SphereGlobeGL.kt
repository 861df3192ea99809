/*
 * Sets up a GPU filter that runs the perspective_sphereglobe shader program, placing the source in
 * 3D with a model matrix built from position, scale and two rotation arguments. completeProgram
 * builds that matrix and its inverse and adds them with count, intensity and balance uniforms.
 * Unlike in SphereGL, these three values are passed through unchanged. create supplies defaults,
 * and every instance reports the same program uid.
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

class SphereGlobeGL : ImageGeomTransformGL() {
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

        val model = Matrix4f()
        // The model is built as in SphereGL: translate to (model_x, model_y, -model_scale), then
        // turn 60 degrees per rotation unit, about y for rotation_x and about x with a flipped
        // sign for rotation_y. For example, rotation_y 1 turns -60 degrees.
        model.translate(px, py, -pz)
        model.rotate(rotx * 60.0f, 0.0f, 1.0f, 0.0f)
        model.rotate(-roty * 60.0f, 1.0f, 0.0f, 0.0f)

        // This is a separate matrix because inverse() modifies its matrix in place, which keeps
        // model intact for upload.
        val invModel = Matrix4f(model.array)
        invModel.inverse()

        program.add("u_Model3DTransform", 34, model.array)

        // This returns true in this class, so the inverse is always added.
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, invModel.array)
        }

        // These are raw values: with the create defaults the shader receives count 1, intensity 50
        // and balance 30, and args that are absent give 0.
        program.add("u_Count", 21, getFloat("count", args, 0.0f))
        program.add("u_Intensity", 21, getFloat("intensity", args, 0.0f))
        program.add("u_Balance", 21, getFloat("balance", args, 0.0f))
    }

    override fun getName(): String {
        return "perspective_sphereglobe_gl"
    }

    override fun getProgramFileName(): String {
        return "perspective_sphereglobe"
    }

    /**
     * This ignores args, so every instance shares the uid generated once in the companion object.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return SphereGlobeGL.uid
    }

    override fun copy(): Filter {
        val f = SphereGlobeGL()
        copyChildren(f)
        return f
    }

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = SphereGlobeGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val f = SphereGlobeGL()
            f.setArg("source", source)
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
            f.setArg("balance", 30.0)
            return f
        }
    }
}
