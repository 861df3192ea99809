/*
 * Prepares a GPU height-map lighting pass driven by a single source. completeProgram reads the
 * filter's arguments, substitutes fixed fallbacks, and registers them as shader uniforms. It also
 * derives a model transform with its inverse, and a light-source transform. create returns an
 * instance with a full starting argument set. No fields are kept per instance; the one program uid
 * lives in the companion object.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities

import kotlin.math.PI

class HeightMapLightingSolidSimplifiedGL : ImageGeomTransformGL() {
    /**
     * Filter.getFloat and Filter.getInt take the fallback as their third argument, so every
     * uniform is sent even when create was not used. For example, a missing normal_smoothing gives
     * 0 and a missing surface_smoothness gives 100.
     */
    override fun completeProgram(program: DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {

        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, defaultIntensity))
        program.add("u_ColorScheme", 21, Filter.getFloat("color_scheme", args, 0f))

        val modelX = Filter.getFloat("model_x", args, 0f)
        val modelY = Filter.getFloat("model_y", args, 0f)
        val rx = Filter.getFloat("rotation_x", args, 0f)
        val ry = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        Filter.getFloat("model_angle", args, 0f)

        // The rotation arguments are scaled by 60 degrees, the unit Matrix4f.rotate expects.
        // rotation_x = -0.5 turns the model -30 degrees about the y axis, and rotation_y = -0.5
        // turns it +30 degrees about the x axis because of the sign flip.
        val maxRotation = 60f
        val model = Matrix4f()
        // With right-multiplication the matrix is T * Ry * Rx. Points are rotated about x, then y,
        // then shifted by (model_x, model_y, -model_scale).
        model.translate(modelX, modelY, -modelScale)
        // this is the opengl y coordinate !!!!
        model.rotate(rx * maxRotation, 0f, 1f, 0f)
        model.rotate(-ry * maxRotation, 1f, 0f, 0f)

        // A product of rotations and a translation always has an inverse. The inverse is sent
        // every time, as supplyInverseModelTransform is true here.
        val invModel = Matrix4f(model.array)
        invModel.inverse()
        program.add("u_Model3DTransform", 34, model.array)
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, invModel.array)
        }

        val shadows = Filter.getFloat("shadows", args, 0f)
        program.add("u_Shadows", 21, shadows)
        val lsDistance = Filter.getFloat("light_source_distance", args, 10f)
        program.add("u_LSDistance", 21, lsDistance)
        val lsRX = Filter.getFloat("light_source_angle_x", args, 0f)
        val lsRY = Filter.getFloat("light_source_angle_y", args, 0f)

        // The radian angles are converted to degrees, so 0.4 becomes about 22.9. Because the
        // translation is applied last in the product, the light sits at (0, 0,
        // light_source_distance) before the two rotations move it, keeping it that far from the
        // origin.
        var ls  = Matrix4f()
        ls.rotate(lsRY * 180f / PI.toFloat(), 0f, 1f, 0f)
        ls.rotate(lsRX * 180f / PI.toFloat(), 1f, 0f, 0f) // todo the angles should not just be a rotate about x and y !!!!
        ls.translate(0f, 0f, lsDistance)
        program.add("u_LightSourceTransform", 34, ls.array)
        // The ambient colour comes from color1 and the light-source colour from color2. Both fall
        // back to grey.
        program.add("u_AmbientColor", 24, colorToFloat4(Filter.getInt("color1", args, Color.GRAY)))
        program.add("u_SourceColor", 24, colorToFloat4(Filter.getInt("color2", args, Color.GRAY)))
        program.add("u_Gamma", 21, Filter.getFloat("gamma", args, 0f))
        program.add("u_Specular", 21, Filter.getFloat("specular", args, 0f))
        program.add("u_SurfaceSmoothness", 21, Filter.getFloat("surface_smoothness", args, 100f))
        program.add("u_NormalSmoothing", 21, Filter.getFloat("normal_smoothing", args, 0f))
    }

    /**
     * Builds a new instance and lets copyChildren carry over what the base class copies. The uid
     * is shared, so the copy reuses the program.
     */
    override fun copy(): Filter? {
        val gl = HeightMapLightingSolidSimplifiedGL()
        copyChildren(gl)
        return gl
    }

    /**
     * The uid ignores args, so every argument combination maps to one program.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun getName() = "planar_height_map_lighting"

    override fun getProgramFileName() = "perspective_continuous_solid_height_map_lighting_simplified"

    override fun getTileSize() = 256

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform() = true

    companion object {
        /**
         * Generated once, when the companion object is initialised, and shared by every instance
         * of this class.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = HeightMapLightingSolidSimplifiedGL::class.java.toString()

        /**
         * rx and ry become rotation_x and rotation_y, scale becomes view_scale, and model_scale is
         * fixed at 1. Shadows start at 0, and both light angles start at 0.4 instead of
         * completeProgram's fallback of 0.
         */
        @JvmStatic
        fun create(source: Filter,
                   rx: Float,
                   ry: Float,
                   scale: Float,
                   intensity: Float): Filter {
            val filter = HeightMapLightingSolidSimplifiedGL()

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
            filter.setArg("color1", Color.GRAY)
            // Opaque black source color by default, while the ambient color is grey.
            filter.setArg("color2", Color.BLACK)
            filter.setArg("gamma", 0f)
            filter.setArg("specular", 0f)
            filter.setArg("surface_smoothness", 100f)
            filter.setArg("normal_smoothing", 0f)
            filter.setArg("shadows", 0f)
            filter.setArg("light_source_distance", 10f)
            filter.setArg("light_source_angle_x", 0.4f)
            filter.setArg("light_source_angle_y", 0.4f)

            return filter
        }
    }
}
