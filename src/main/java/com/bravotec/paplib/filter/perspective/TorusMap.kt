/*
 * Builds the shader inputs for mapping a source image onto a torus in perspective. completeProgram
 * reads the filter's arguments, composes a model matrix from translation and two rotations,
 * registers it and its inverse, and adds the count, intensity, balance, blend, radius, background
 * mode and a single color as uniforms. The uid is set once per class, so all instances share one
 * program identity. create returns a ready-to-use filter from a source, two rotations and a view
 * scale.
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

// Torus perspective filter, set up for open-GL optimization via shader.
class TorusMap : ImageGeomTransformGL() {

    override fun getName() = "perspective_torus_map"

    override fun getProgramFileName() = "perspective_torus_map"

    /**
     * The same class-wide uid is returned for any args.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun isIntensityBlendable() = true

    override fun supplyInverseModelTransform() = true

    /**
     * No per-instance fields exist, so copying comes down to a new TorusMap handed to
     * copyChildren.
     */
    override fun copy(): Filter {
        val result = TorusMap()
        copyChildren(result)
        return result
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val translateX = Filter.getFloat("model_x", args, 0f)
        val translateY = Filter.getFloat("model_y", args, 0f)
        // compute perspective matrix translation
        val rotateX = Filter.getFloat("rotation_x", args, 0f)
        val rotateY = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        val modelAngle = Filter.getFloat("model_angle", args, 0f)

        // build up model transformation
        val model = Matrix4f()
        // Because translate and rotate post-multiply, points are rotated about X, then about Y,
        // and then shifted. The z shift is -model_scale, so create's 0.5 places the torus at z =
        // -0.5. With rotation_y = 1 the tilt about X is -60 degrees.
        model.translate(translateX, translateY, -modelScale)
        model.rotate(rotateX * 60, 0f, 1f, 0f)
        model.rotate(-rotateY * 60, 1f, 0f, 0f)
        val imodel = Matrix4f(model.array)
        // imodel starts from model's values and is inverted in place. This gives the matrix that
        // maps transformed points back to model space.
        imodel.inverse()

        program.add("u_Model3DTransform", 34, model.array)
        if (supplyInverseModelTransform())
            program.add("u_InverseModel3DTransform", 34, imodel.array)

        // build the parameters
        val count = Filter.getFloat("count", args, 0f)
        // Each value is mapped as 100 - 2v. create's intensity 50 gives 0 and its reflectivity 35
        // gives 30, and inputs above 50 give negative values.
        val intensity = 100 - 2 * Filter.getFloat("intensity", args, 0f)
        val reflectivity = 100 - 2 * Filter.getFloat("reflectivity", args, 0f)
        // A missing blend sends 0, which matches the value create sets.
        val blend = Filter.getFloat("blend", args, 0f)
        val radius = Filter.getFloat("radius", args, 0f)
        // A missing argument counts as DOUBLE_PLANE and sends 1. BOX_MAP sends 2, and every other
        // string sends 0.
        val bkgMode = when (Filter.getString("background_mode", args, Constants.DOUBLE_PLANE)) {
            Constants.DOUBLE_PLANE -> 1
            Constants.BOX_MAP -> 2
            else -> 0 // fix me: constant
        }

        program.add("u_Count", 21, count)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Balance", 21, reflectivity)
        program.add("u_Blend", 21, blend)
        program.add("u_Radius", 21, radius)
        program.add("u_BackgroundMode", 10, bkgMode)
        // The default color is fully transparent black, so colorToFloat4 receives the int 0 when
        // color1 is absent.
        program.add("u_Color", 24, colorToFloat4(Filter.getInt("color1", args, Color.argb(0, 0, 0, 0))))
    }

    companion object {

        val TAG =  TorusMap::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        /**
         * Sets texture placement to scale 1 with no offset or angle, and radius to 40. It also
         * sets model_scale to 0.5 and color1 to transparent black, alongside the given source,
         * rotations and view scale.
         */
        @JvmStatic fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val torusMap = TorusMap()
            torusMap.setArg("source", source)
            torusMap.setArg("background_mode", Constants.SPHERE_MAP)
            torusMap.setArg("model_scale", Constant(0.5f))
            torusMap.setArg("rotation_x", Constant(rx))
            torusMap.setArg("rotation_y", Constant(ry))
            torusMap.setArg("rotation_z", Constant(0.0f))
            torusMap.setArg("model_x", Constant(0.0f))
            torusMap.setArg("model_y", Constant(0.0f))
            torusMap.setArg("view_scale", Constant(scale))
            torusMap.setArg("view_x", Constant(0.0f))
            torusMap.setArg("view_y", Constant(0.0f))
            torusMap.setArg("view_angle", Constant(0.0f))
            torusMap.setArg("tex_scale", Constant(1.0f))
            torusMap.setArg("tex_x", Constant(0.0f))
            torusMap.setArg("tex_y", Constant(0.0f))
            torusMap.setArg("tex_angle", Constant(0.0f))
            torusMap.setArg("count", 1)
            torusMap.setArg("intensity", 50.0)
            torusMap.setArg("radius", 40.0)
            torusMap.setArg("reflectivity", 35.0)
            torusMap.setArg("blend", 0.0)
            torusMap.setArg("color1", Color.argb(0,0,0,0))
            return torusMap
        }
    }

}
