/*
 * Sets up a GL geometry-transform filter that draws the source image with the
 * perspective_planar_height_map shader program. The base class calls completeProgram with the
 * evaluated arguments. It uploads intensity, count and colour scheme, binds up to two extra
 * bitmaps on texture units 1 and 2, and then builds the model matrix and its inverse from
 * position, scale and two rotations. create sets the model, view, intensity and count arguments
 * but leaves the extra bitmaps to callers. Every instance shares one program id.
 */
package com.bravotec.paplib.filter.perspective

import android.renderscript.Matrix4f
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class PlanarHeightMapGL : ImageGeomTransformGL() {
    override fun getName(): String = "planar_height_map"

    override fun isIntensityBlendable(): Boolean = true

    override fun getProgramFileName(): String {
        return "perspective_planar_height_map"
    }

    /**
     * This class cannot be subclassed, so the inverse model matrix is always uploaded.
     */
    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // uniform type codes are the ones understood by GLFrameBufferWorker.DefaultProgram
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, getDefaultIntensity()))
        program.add("u_Count", 10, Filter.getInt("count", args, 100))
        program.add("u_ColorScheme", 21, Filter.getFloat("color_scheme", args, 0f))

        // wvl1
        val tex1Id = Filter.getBitmap("source2", args, null)
        // Unit 1 is optional: without source2 nothing is added for it. A missing source3, by
        // contrast, still gets an all-zero u_Tex2Transform.
        if (tex1Id != null) {
            val tex1AspectRatio = tex1Id.width.toFloat() / tex1Id.height
            // The fit transform compares the bitmap's aspect ratio with the output's; for example,
            // a 1000x500 bitmap gives 2.0 and a square output gives 1.0.
            val imageAspectRatio = outWidth / outHeight
            val tex1Transform = ImageTransformGL.getFitTransform(tex1AspectRatio, imageAspectRatio, 0f, 0f, 1f, 0f)
            program.addTexture(1, tex1Id, tex1Transform.array)
        }

        // wvl2
        val tex2Id = Filter.getBitmap("source3", args, null)
        if (tex2Id != null) {
            val tex2AspectRatio = tex2Id.width.toFloat() / tex2Id.height
            val imageAspectRatio = outWidth / outHeight
            val tex2Transform = ImageTransformGL.getFitTransform(tex2AspectRatio, imageAspectRatio, 0f, 0f, 1f, 0f)
            program.addTexture(2, tex2Id, tex2Transform.array)
        } else {
            program.add("u_Tex2Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }

        // backplane
        val modelX = Filter.getFloat("model_x", args, 0.0f)
        val modelY = Filter.getFloat("model_y", args, 0.0f)

        val rotX = Filter.getFloat("rotation_x", args, 0.0f)
        val rotY = Filter.getFloat("rotation_y", args, 0.0f)
        val modelScale = Filter.getFloat("model_scale", args, 1.0f)
        Filter.getFloat("model_angle", args, 0.0f)

        val modelMatrix = Matrix4f()
        // Matrix4f post-multiplies, so points are rotated about x, then about y, then translated.
        // create's model_scale of 1 puts the model at z = -1, and a rotation_x of 0.5 means 30
        // degrees about the y axis.
        modelMatrix.translate(modelX, modelY, -modelScale)
        modelMatrix.rotate(rotX * 60, 0f, 1f, 0f)
        modelMatrix.rotate(-rotY * 60, 1f, 0f, 0f)

        // The copy is inverted because inverse() overwrites its own matrix, and the forward matrix
        // is still uploaded afterwards.
        val inverseModelMatrix = Matrix4f(modelMatrix.array)
        inverseModelMatrix.inverse()

        program.add("u_Model3DTransform", 34, modelMatrix.array)
        if (supplyInverseModelTransform()) program.add("u_InverseModel3DTransform", 34, inverseModelMatrix.array)
    }

    override fun copy() : Filter {
        val copy = PlanarHeightMapGL()
        copyChildren(copy)
        return copy
    }

    /**
     * Ignores args, so every instance and every argument set report the single id made when the
     * companion is initialised.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    companion object {
        val TAG = PlanarHeightMapGL::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float, count: Int) : Filter {
            val f = PlanarHeightMapGL()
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
