/*
 * Configures the shader program for a transparent height-map render. It uploads intensity,
 * dampening, and a model transform with its inverse, all built from the filter's arguments. Unlike
 * the shadowed and triangle-surface filters, it binds no extra texture and sets no light uniforms.
 * All instances share one program id, and the static create presets the argument set with a
 * caller-chosen dampening.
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

class HeightMapTransparentGL : ImageGeomTransformGL() {
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, defaultIntensity))
        // Dampening defaults to 0 when the argument is absent.
        program.add("u_Dampening", 21, Filter.getFloat("dampening", args, 0.0f))
        val modelX = Filter.getFloat("model_x", args, 0f)
        val modelY = Filter.getFloat("model_y", args, 0f)
        val modelAngleX = Filter.getFloat("rotation_x", args, 0f)
        val modelAngleY = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        val modelAngle = Filter.getFloat("model_angle", args, 0f)
        val matrix = Matrix4f()
        // Translate then rotate multiply onto the same matrix, giving translation, then Y
        // rotation, then X rotation. A model_scale of 2 places the model at z = -2.
        matrix.translate(modelX, modelY, -modelScale)
        // Each unit of rotation_x is 60 degrees about the Y axis. Each unit of rotation_y is -60
        // degrees about the X axis, so rotation_y 0.25 gives -15 degrees.
        matrix.rotate(60f * modelAngleX, 0f, 1f, 0f)
        matrix.rotate(-60f * modelAngleY, 1f, 0f, 0f)

        // Inverting a second Matrix4f built from the same values leaves matrix as the forward
        // transform for u_Model3DTransform.
        val inv = Matrix4f(matrix.array)
        inv.inverse()

        program.add("u_Model3DTransform", 34, matrix.array)
        // supplyInverseModelTransform returns true here, so the inverse uniform is uploaded every
        // time.
        if(supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, inv.array)
        }
    }

    /**
     * The class has no fields of its own, so a new instance passed through copyChildren is the
     * full copy.
     */
    override fun copy(): Filter {
        val clone = HeightMapTransparentGL()
        copyChildren(clone)
        return clone
    }

    /**
     * The companion uid is returned for any args, so every instance reports the same program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "planar_height_map"
    }

    override fun getProgramFileName(): String {
        return "perspective_continuous_height_map_transparent"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        val TAG = HeightMapTransparentGL::class.java.toString()
        /**
         * The caller's scale is stored as view_scale while model_scale stays 1. Dampening is
         * passed to setArg as a plain float, while the other numeric arguments are wrapped in
         * Constant.
         */
        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float, dampening: Float): Filter {
            val filter = HeightMapTransparentGL()
            filter.setArg("source", source)
            filter.setArg("model_scale", Constant(1f))
            filter.setArg("rotation_x", Constant(rx))
            filter.setArg("rotation_y", Constant(ry))
            filter.setArg("rotation_z", Constant(0f))
            filter.setArg("model_x", Constant(0f))
            filter.setArg("model_y", Constant(0f))
            filter.setArg("view_scale", Constant(scale))
            filter.setArg("view_x", Constant(0f))
            filter.setArg("view_y", Constant(0f))
            filter.setArg("view_angle", Constant(0f))
            filter.setArg("intensity", Constant(intensity))
            filter.setArg("dampening", dampening)
            return filter
        }
    }
}
