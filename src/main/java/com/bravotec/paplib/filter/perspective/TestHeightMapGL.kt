/*
 * Drives a family of planar height map shaders chosen by the integer mode arg: mode n loads raw
 * resource testhm<n> and uses uids[n-1], so each mode gets its own program uid. completeProgram
 * passes intensity, count, color scheme and a model matrix with its inverse, and getPassHandler
 * supplies an inner handler that reads the shader source for the current mode instead of one fixed
 * file.
 */
package com.bravotec.paplib.filter.perspective

import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransform
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.io.IOException
import java.util.HashMap

/**
 * AKA Planar height map node
 */
class TestHeightMapGL : ImageGeomTransformGL() {
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, getDefaultIntensity()))
        program.add("u_Count", 10, Filter.getInt("count", args, 100))
        program.add("u_ColorScheme", 21, Filter.getFloat("color_scheme", args, 0.0f))

        val modelX = Filter.getFloat("model_x", args, 0f)
        val modelY = Filter.getFloat("model_y", args, 0f)

        val rx = Filter.getFloat("rotation_x", args, 0f)
        val ry = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        Filter.getFloat("model_angle", args, 0f)
        val modelMatrix = Matrix4f()
        // Post-multiplied: a point is rotated about X, then about Y, then moved back by
        // model_scale along -Z.
        modelMatrix.translate(modelX, modelY, -modelScale)
        modelMatrix.rotate(rx * 60f, 0f, 1f, 0f)
        modelMatrix.rotate(-ry * 60f, 1f, 0f, 0f)
        val modelMatrixInverse = Matrix4f(modelMatrix.array)
        modelMatrixInverse.inverse()

        program.add("u_Model3DTransform", 34, modelMatrix.array)
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, modelMatrixInverse.array)
        }
    }

    /**
     * A new handler is returned on each call.
     */
    override fun getPassHandler(): ImageTransformGL.MultiPassHandler {
        return TestMultiPassHandler()
    }

    /**
     * Test multi-pass jig.
     */
    inner class TestMultiPassHandler : ImageTransformGL.MultiPassHandler() {
        /**
         * Looks up a raw resource named by the outer getProgramFileName(args), so mode 3 reads
         * testhm3. getIdentifier returns 0 for an unknown name, and openRawResource then throws
         * Resources.NotFoundException; read errors surface as a RuntimeException naming the
         * filter.
         */
        override fun getProgramString(args: HashMap<String, Value>, evalContext: EvalContext): String {
            val context = evalContext.context
            val programSource = context.resources.openRawResource(
                    context.resources.getIdentifier(getProgramFileName(args), "raw",
                            context.packageName))
            return try {
                GLUtilities.getCodeFromInputStream(programSource, evalContext)
            } catch (e: IOException) {
                throw RuntimeException("Could not load shader program for " + getName())
            }
        }
    }

    override fun copy(): Filter {
        val gl = TestHeightMapGL()
        copyChildren(gl)

        return gl
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // uids holds 14 entries, so modes 1 to 14 map to uids[0] to uids[13].
        return uids[ImageTransform.getInt("mode", args, 0) - 1]
    }

    fun getProgramFileName(args: HashMap<String, Value>): String {
        // The mode is appended as a plain decimal, so mode 12 gives testhm12.
        return "testhm" + ImageTransform.getInt("mode", args, 0)
    }

    override fun getName(): String {
        return "planar_height_map"
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = TestHeightMapGL::class.java.toString()
        /**
         * Each uid is generated once when the companion is initialized.
         */
        internal var uids = arrayOf(GLUtilities.generateUid(), GLUtilities.generateUid(), GLUtilities.generateUid(), GLUtilities.generateUid(), GLUtilities.generateUid(), GLUtilities.generateUid(),
                GLUtilities.generateUid(), GLUtilities.generateUid(), GLUtilities.generateUid(), GLUtilities.generateUid(), GLUtilities.generateUid(), GLUtilities.generateUid(),
                GLUtilities.generateUid(), GLUtilities.generateUid())

        @JvmStatic
        fun create(source: Filter, mode: Int, rx: Float, ry: Float, scale: Float, intensity: Float, count: Int): Filter {
            val f = TestHeightMapGL()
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
            f.setArg("count", Constant(count))
            f.setArg("color_scheme", Constant(0f))
            f.setArg("mode", mode)
            return f
        }
    }
}
