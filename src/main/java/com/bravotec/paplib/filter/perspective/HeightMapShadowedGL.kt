/*
 * Configures the shader program for a shadowed height-map render. completeProgram reads the
 * filter's arguments, uses a fixed default for any missing one, and uploads them as named uniforms
 * plus an optional second texture. Two 4x4 matrices are built from rotation arguments: a model
 * transform with its inverse, and a light-source transform placed at a distance along its rotated
 * axis. The static create presets a full argument set. Every instance reports the same program uid
 * whatever its arguments.
 */
package com.bravotec.paplib.filter.perspective

import android.renderscript.Matrix4f
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class HeightMapShadowedGL : ImageGeomTransformGL() {
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Intensity falls back to the inherited defaultIntensity and color_scheme falls back to 0.
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, defaultIntensity))
        program.add("u_ColorScheme", 21, Filter.getFloat("color_scheme", args, 0.0f))
        val bg = Filter.getBitmap("source2", args, null)
        // When source2 holds a bitmap it is bound to texture unit 1 with a transform fitting its
        // aspect ratio to the output's. For example, a 1000x500 bitmap (ratio 2.0) on an 800x800
        // output (ratio 1.0) passes 2.0 and 1.0 to getFitTransform.
        if (bg != null) {
            val mat = ImageTransformGL.getFitTransform(bg.width.toFloat() / bg.height, outWidth / outHeight, 0f, 0f, 1f, 0f).array
            program.addTexture(1, bg, mat)
        } else {
            // Without source2, u_Tex1Transform is still set, to nine zeros, so the program gets a
            // value for it in both branches.
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }
        val modelX = Filter.getFloat("model_x", args, 0f)
        val modelY = Filter.getFloat("model_y", args, 0f)
        val modelAngleX = Filter.getFloat("rotation_x", args, 0f)
        val modelAngleY = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        val modelAngle = Filter.getFloat("model_angle", args, 0f)
        val matrix = Matrix4f()
        // Matrix4f.translate and rotate multiply onto the current matrix, so the model transform
        // is the translation composed with the Y rotation and then the X rotation. model_scale
        // moves the model along negative z: the default 1 gives z = -1.
        matrix.translate(modelX, modelY, -modelScale)
        // rotation_x turns about the Y axis and rotation_y about the X axis, at 60 degrees per
        // unit. rotation_x 0.5 gives 30 degrees and rotation_y 0.5 gives -30 degrees.
        matrix.rotate(60f * modelAngleX, 0f, 1f, 0f)
        matrix.rotate(-60f * modelAngleY, 1f, 0f, 0f)

        // The inverse is taken on a second Matrix4f built from the same values, so matrix still
        // holds the forward transform for u_Model3DTransform.
        val inv = Matrix4f(matrix.array)
        inv.inverse()

        program.add("u_Model3DTransform", 34, matrix.array)
        // supplyInverseModelTransform returns true in this class, so the inverse is uploaded on
        // every call.
        if(supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, inv.array)
        }
        program.add("u_Shadows", 21, Filter.getFloat("shadows", args, 0f))
        // The light distance defaults to 10. It is uploaded as u_LSDistance and also used as the
        // translation along the light's rotated z axis.
        val lsDistance = Filter.getFloat("light_source_distance", args, 10f)
        program.add("u_LSDistance", 21, lsDistance)
        val angleX = Filter.getFloat("light_source_angle_x", args, 0f)
        val angleY = Filter.getFloat("light_source_angle_y", args, 0f)
        // light angles are in radians, Matrix4f.rotate expects degrees
        val lsmatrix = Matrix4f()
        // With the 0.4 rad preset from create, each rotation is about 22.9 degrees. The light's
        // pairing is the reverse of the model's: the y angle turns about Y and the x angle turns
        // about X.
        lsmatrix.rotate(angleY * 180 / Math.PI.toFloat(), 0f, 1f, 0f)
        lsmatrix.rotate(angleX * 180 / Math.PI.toFloat(), 1f, 0f, 0f)
        // Translating after both rotations puts the light lsDistance units along the rotated z
        // axis, which is 10 units with the defaults.
        lsmatrix.translate(0f, 0f, lsDistance)
        program.add("u_LightSourceTransform", 34, lsmatrix.array)
    }

    /**
     * The class declares no fields of its own, so a fresh instance handed to copyChildren is the
     * whole copy.
     */
    override fun copy(): Filter {
        val clone = HeightMapShadowedGL()
        copyChildren(clone)
        return clone
    }

    /**
     * Returns the companion's uid and ignores args, so all instances share one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "planar_height_map_shadowed"
    }

    override fun getProgramFileName(): String {
        return "perspective_continuous_height_map_shadowed"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        /**
         * Generated once, when the companion object is initialised.
         */
        internal var uid = GLUtilities.generateUid()

        val TAG = HeightMapShadowedGL::class.java.toString()
        /**
         * The caller's scale goes to view_scale while model_scale is fixed at 1. rx and ry become
         * rotation_x and rotation_y. Shadows are preset to 50 and the light to 10 units away at
         * 0.4 rad on both axes. Some values are wrapped in Constant and others are passed to
         * setArg as plain floats.
         */
        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float): Filter {
            val filter = HeightMapShadowedGL()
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
            filter.setArg("color_scheme", Constant(0f))
            filter.setArg("shadows", 50f)
            filter.setArg("light_source_distance", 10f)
            filter.setArg("light_source_angle_x", 0.4f)
            filter.setArg("light_source_angle_y", 0.4f)
            return filter
        }
    }
}
