/*
 * Sets up the GPU shader named perspective_infinite. completeProgram reads the filter arguments,
 * builds a model matrix and its inverse on the CPU, and remaps several percentage-style arguments
 * before uploading them as uniforms. The background mode string is reduced to an integer code.
 * create supplies a full default argument set.
 */
package com.bravotec.paplib.filter.perspective

import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class InfiniteGL : ImageGeomTransformGL() {

    // Uniform type codes: 10 int, 21 float, 34 mat4
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float, evalContext: EvalContext) {

        val modelX = Filter.getFloat("model_x", args, 0f)
        val modelY = Filter.getFloat("model_y", args, 0f)
        val rotX = Filter.getFloat("rotation_x", args, 0f)
        val rotY = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        val modelAngle = Filter.getFloat("model_angle", args, 0f)

        // Because translate and rotate post-multiply, the result is translate * rotateY * rotateX,
        // at 60 degrees per unit of rotation. The inverse is taken on a copy so the forward matrix
        // is kept.
        val modelMatrix = Matrix4f()
        modelMatrix.translate(modelX, modelY, -modelScale)
        modelMatrix.rotate(rotX * 60.0f, 0.0f, 1.0f, 0.0f)
        modelMatrix.rotate(-rotY * 60.0f, 1.0f, 0.0f, 0.0f)

        val inverseMatrix = Matrix4f(modelMatrix.array)
        inverseMatrix.inverse()

        program.add("u_Model3DTransform", 34, modelMatrix.array)
        if (supplyInverseModelTransform())
            program.add("u_InverseModel3DTransform", 34, inverseMatrix.array)

        program.add("u_Count", 21, Filter.getFloat("count", args, 0f))
        // Both values are remapped as 100 - 2x: intensity 50 gives 0, 0 gives 100, and 100 gives
        // -100. The default reflectivity of 35 from create gives a balance of 30.
        program.add("u_Intensity", 21, 100f - 2f * Filter.getFloat("intensity", args, 0f))
        program.add("u_Balance", 21, 100f - 2f * Filter.getFloat("reflectivity", args, 0f))

        program.add("u_Radius", 21, Filter.getFloat("radius", args, 0f))
        // Variability is the complement of regularity, so the default regularity of 100 yields 0.
        // The subtraction uses a Double literal, so a Double is passed here.
        program.add("u_Variability", 21, 100.0 - Filter.getFloat("regularity", args, 100f))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))

        program.add("u_Mode", 10, Filter.getInt("mode", args, 0))

        // A missing key defaults to DOUBLE_PLANE and so gives code 1. BOX_MAP gives 2, and any
        // other string gives 0.
        val bgMode = Filter.getString("background_mode", args, Constants.DOUBLE_PLANE)
        program.add("u_BackgroundMode", 10, when(bgMode) {
            Constants.DOUBLE_PLANE -> 1
            Constants.BOX_MAP -> 2
            else -> 0})
    }

    override fun copy(): Filter {
        val copy = InfiniteGL()
        super.copyChildren(copy)
        return copy
    }

    /**
     * The same class-wide uid is returned regardless of args.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }
    override fun getName(): String = "perspective_infinite_gl"
    override fun getProgramFileName(): String = "perspective_infinite"
    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        val TAG = InfiniteGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val filter = InfiniteGL()
            filter.setArg("source", source)
            filter.setArg("background_mode", Constants.DOUBLE_PLANE)
            filter.setArg("model_scale", Constant(2f))
            filter.setArg("rotation_x", Constant(rx))
            filter.setArg("rotation_y", Constant(ry))
            filter.setArg("rotation_z", Constant(0f))
            filter.setArg("model_x", Constant(0f))
            filter.setArg("model_y", Constant(0f))
            filter.setArg("view_scale", Constant(scale))
            filter.setArg("view_x", Constant(0f))
            filter.setArg("view_y", Constant(0f))
            filter.setArg("view_angle", Constant(0f))
            filter.setArg("mode", 0)
            filter.setArg("count", 1)
            filter.setArg("intensity", 50.0)
            filter.setArg("radius", 25.0)
            filter.setArg("reflectivity", 35.0)
            filter.setArg("random_seed", 0.0)
            filter.setArg("regularity", 100.0)
            return filter
        }
    }
}
