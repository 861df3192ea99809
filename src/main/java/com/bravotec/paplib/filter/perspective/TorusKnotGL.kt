/*
 * Builds the shader inputs for a torus knot drawn over a source image. completeProgram reads the
 * filter's arguments, builds a model matrix and its inverse, turns the numeric, mode and color
 * settings into shader values, and registers each on the program under a uniform name. The
 * companion's create fills in a full default argument set, so a caller supplies only a source, two
 * rotations and a view scale.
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

// Draws a torus knot, set up for open-GL optimization via shader.
class TorusKnotGL : ImageGeomTransformGL() {
    override fun getName() = "perspective_torus_knot"

    override fun getProgramFileName() = "perspective_torus_knot"

    /**
     * Returns the class-wide uid whatever the args hold, so every instance reports the same
     * program identity.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun isIntensityBlendable() = true

    /**
     * Because this returns true, completeProgram always registers the inverse model matrix as
     * well.
     */
    override fun supplyInverseModelTransform() = true


    /**
     * The class keeps no fields of its own, so a fresh instance passed to copyChildren is the
     * whole copy.
     */
    override fun copy(): Filter {
        val result = TorusKnotGL()
        copyChildren(result)
        return result
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val translateX = Filter.getFloat("model_x", args, 0f)
        val translateY = Filter.getFloat("model_y", args, 0f)
        // compute perspective matrix translation
        var rotateX = Filter.getFloat("rotation_x", args, 0f)
        var rotateY = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        val modelAngle = Filter.getFloat("model_angle", args, 0f)

        // build up model transformation
        val model = Matrix4f()
        // Matrix4f translate and rotate post-multiply, so the matrix is T·Ry·Rx: a point turns
        // about X, then about Y, then moves. model_scale sets the distance along negative z, and
        // create's 2 gives z = -2. Each rotation unit is 60 degrees, so rotation_x = 0.5 turns the
        // model 30 degrees about Y.
        model.translate(translateX, translateY, -modelScale)
        model.rotate(rotateX * 60, 0f, 1f, 0f)
        model.rotate(-rotateY * 60, 1f, 0f, 0f)
        val imodel = Matrix4f(model.array)
        imodel.inverse()

        program.add("u_Model3DTransform", 34, model.array)
        if (supplyInverseModelTransform())
            program.add("u_InverseModel3DTransform", 34, imodel.array)

        // build the parameters
        val count = Filter.getFloat("count", args, 0f)
        // Each value is doubled and subtracted from 100. Intensity 50 gives 0, intensity 0 gives
        // 100, and anything above 50 goes negative. create's reflectivity of 35 gives 30.
        val intensity = 100 - 2 * Filter.getFloat("intensity", args, 0f)
        val reflectivity = 100 - 2 * Filter.getFloat("reflectivity", args, 0f)
        val radius = Filter.getFloat("radius", args, 0f)
        // A missing background_mode defaults to DOUBLE_PLANE and so becomes 1. Any string other
        // than the two named constants becomes 0.
        val bkgMode = when (Filter.getString("background_mode", args, Constants.DOUBLE_PLANE)) {
            Constants.DOUBLE_PLANE -> 1
            Constants.BOX_MAP -> 2
            else -> 0 // fix me: constant
        }

        program.add("u_Count", 21, count)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Balance", 21, reflectivity)
        program.add("u_Radius", 21, radius)
        program.add("u_BackgroundMode", 10, bkgMode)
        // Each packed color int becomes four floats through colorToFloat4, and a missing color
        // falls back to gray.
        program.add("u_ObjectColor", 24, colorToFloat4(Filter.getInt("color3", args, Color.GRAY)))
        program.add("u_GlowColor", 24, colorToFloat4(Filter.getInt("color4", args, Color.GRAY)))
        program.add("u_BkgColor", 24, colorToFloat4(Filter.getInt("color5", args, Color.GRAY)))
    }

    companion object {

        val TAG =  TorusKnotGL::class.java.toString()

        /**
         * Generated once when the companion is first initialised and then shared by all instances.
         */
        internal var uid = GLUtilities.generateUid()

        /**
         * Sets the given source, rx and ry as rotation_x and rotation_y, and scale as view_scale.
         * It also fixes model_scale at 2, the background at DOUBLE_PLANE, and a gray object and
         * background with a black glow.
         */
        @JvmStatic fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val tkGL = TorusKnotGL()
            tkGL.setArg("source", source)
            tkGL.setArg("background_mode", Constants.DOUBLE_PLANE)
            tkGL.setArg("model_scale", Constant(2.0f))
            tkGL.setArg("rotation_x", Constant(rx))
            tkGL.setArg("rotation_y", Constant(ry))
            tkGL.setArg("rotation_z", Constant(0.0f))
            tkGL.setArg("model_x", Constant(0.0f))
            tkGL.setArg("model_y", Constant(0.0f))
            tkGL.setArg("view_scale", Constant(scale))
            tkGL.setArg("view_x", Constant(0.0f))
            tkGL.setArg("view_y", Constant(0.0f))
            tkGL.setArg("view_angle", Constant(0.0f))
            tkGL.setArg("count", 1)
            tkGL.setArg("intensity", 50.0)
            tkGL.setArg("radius", 10.0)
            tkGL.setArg("reflectivity", 35.0)
            tkGL.setArg("color3", Color.GRAY)
            tkGL.setArg("color4", Color.BLACK)
            tkGL.setArg("color5", Color.GRAY)
            return tkGL
        }

    }
}
