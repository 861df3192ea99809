/*
 * Sets up a GL geometry-transform filter that draws the source image with the
 * perspective_planar_height_map_light shader program. The base class calls its completeProgram,
 * which matches PlanarHeightMapGL's except that it binds no extra textures. It uploads intensity,
 * count and colour scheme, then a model matrix built from position, scale and two rotations, along
 * with that matrix's inverse. create fills in the same arguments as PlanarHeightMapGL.create, and
 * all instances share one program id.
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

class PlanarHeightMapLightGL : ImageGeomTransformGL() {
    override fun getName(): String = "perspective_planar_height_map_light"

    override fun isIntensityBlendable(): Boolean = true

    override fun getProgramFileName(): String {
        return "perspective_planar_height_map_light"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // uniform type codes are the ones understood by GLFrameBufferWorker.DefaultProgram
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, getDefaultIntensity()))
        program.add("u_Count", 10, Filter.getInt("count", args, 100))
        program.add("u_ColorScheme", 21, Filter.getFloat("color_scheme", args, 0f))

        // backplane
        val modelX = Filter.getFloat("model_x", args, 0.0f)
        val modelY = Filter.getFloat("model_y", args, 0.0f)

        val rotX = Filter.getFloat("rotation_x", args, 0.0f)
        val rotY = Filter.getFloat("rotation_y", args, 0.0f)
        val modelScale = Filter.getFloat("model_scale", args, 1.0f)
        Filter.getFloat("model_angle", args, 0.0f)

        val modelMatrix = Matrix4f()
        // The rotations post-multiply the translation, so the model turns about x, then about y,
        // then moves to (model_x, model_y, -model_scale). Each rotation argument times 60 gives
        // degrees.
        modelMatrix.translate(modelX, modelY, -modelScale)
        modelMatrix.rotate(rotX * 60, 0f, 1f, 0f)
        modelMatrix.rotate(-rotY * 60, 1f, 0f, 0f)

        // The matrix is copied first because inverse() changes the matrix it is called on.
        val inverseModelMatrix = Matrix4f(modelMatrix.array)
        inverseModelMatrix.inverse()

        program.add("u_Model3DTransform", 34, modelMatrix.array)
        if (supplyInverseModelTransform()) program.add("u_InverseModel3DTransform", 34, inverseModelMatrix.array)
    }

    override fun copy() : Filter {
        val copy = PlanarHeightMapLightGL()
        copyChildren(copy)
        return copy
    }

    /**
     * The id does not depend on args or on the instance.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    companion object {
        val TAG = PlanarHeightMapLightGL::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float, count: Int) : Filter {
            val f = PlanarHeightMapLightGL()
            f.setArg("source", source)
            f.setArg("model_scale", Constant(1.0f))
            f.setArg("rotation_x", Constant(rx))
            f.setArg("rotation_y", Constant(ry))
            f.setArg("rotation_z", Constant(0.0f))
            f.setArg("model_x", Constant(0.0f))
            f.setArg("model_y", Constant(0.0f))
            f.setArg("view_scale", Constant(scale))
            f.setArg("view_x", Constant(0.0f))
            f.setArg("view_y", Constant(0.0f))
            f.setArg("view_angle", Constant(0.0f))
            f.setArg("intensity", Constant(intensity))
            f.setArg("count", Constant(count))
            f.setArg("color_scheme", Constant(0.0f))
            return f
        }
    }
}
