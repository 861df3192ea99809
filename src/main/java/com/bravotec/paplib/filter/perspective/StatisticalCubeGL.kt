/*
 * Feeds the perspective_statistical_cube shader: completeProgram passes intensity and dampening
 * uniforms, then builds a model matrix from position, rotation and scale args along with its
 * inverse. The node reports a name that differs from its program file name, and all instances
 * share one companion uid whatever their args; create assembles a node with given rotation, view
 * scale and intensity.
 */
package com.bravotec.paplib.filter.perspective

import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class StatisticalCubeGL : ImageGeomTransformGL() {
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        // Without an intensity arg, the class's default intensity is used.
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, getDefaultIntensity()))
        program.add("u_Dampening", 21, Filter.getFloat("dampening", args, 0.0f))

        val modelX = Filter.getFloat("model_x", args, 0f)
        val modelY = Filter.getFloat("model_y", args, 0f)

        val rx = Filter.getFloat("rotation_x", args, 0f)
        val ry = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        Filter.getFloat("model_angle", args, 0f)
        // Matrix4f post-multiplies, so a point is rotated about X by -ry*60 degrees, then about Y
        // by rx*60 degrees, then translated; rotation_y 1 gives -60 degrees.
        val modelMatrix = Matrix4f()
        modelMatrix.translate(modelX, modelY, -modelScale)
        modelMatrix.rotate(rx * 60f, 0f, 1f, 0f)
        modelMatrix.rotate(-ry * 60f, 1f, 0f, 0f)
        // Built from modelMatrix's values so that inverting it leaves modelMatrix unchanged.
        val modelMatrixInverse = Matrix4f(modelMatrix.array)
        modelMatrixInverse.inverse()

        program.add("u_Model3DTransform", 34, modelMatrix.array)
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, modelMatrixInverse.array)
        }
    }

    override fun copy(): Filter {
        val gl = StatisticalCubeGL()
        copyChildren(gl)

        return gl
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "statistical_cube"
    }

    /**
     * The shader file name carries a perspective_ prefix that getName does not.
     */
    override fun getProgramFileName(): String {
        return "perspective_statistical_cube"
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = StatisticalCubeGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float): Filter {
            val f = StatisticalCubeGL()
            f.setArg("source", source)
            f.setArg("model_scale", Constant(1.0f))
            f.setArg("rotation_x", Constant(rx))
            f.setArg("rotation_y", Constant(ry))
            f.setArg("rotation_z", Constant(0f))
            f.setArg("model_x", Constant(0f))
            f.setArg("model_y", Constant(0f))
            f.setArg("view_scale", Constant(scale))
            f.setArg("view_x", Constant(0f))
            f.setArg("view_y", Constant(0f))
            f.setArg("view_angle", Constant(0f))
            f.setArg("intensity", Constant(intensity))
            f.setArg("dampening", Constant(0f))
            return f
        }
    }
}
