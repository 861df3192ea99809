/*
 * Prepares a GPU height-map lighting pass. completeProgram reads the filter's named arguments and
 * registers each one as a shader uniform on the given program. Along the way it derives three 4x4
 * matrices: a model transform and its inverse from the rotation and position arguments, and a
 * light-source transform from the light angles and distance. create returns an instance with a
 * full starting set of arguments. The class holds no fields of its own, and every instance shares
 * the one program uid kept in the companion object.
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

class HeightMapLightingGLTest2 : ImageGeomTransformGL() {
    /**
     * Each value comes from Filter.getFloat or Filter.getInt, with the third argument as the
     * fallback, so a filter built without create still gets every uniform. For example, a missing
     * light_source_distance becomes 10 and a missing surface_smoothness becomes 100.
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

        // The rotation arguments act as fractions of a 60 degree limit, since Matrix4f.rotate
        // takes degrees. rotation_x = 0.5 turns the model 30 degrees about the y axis, and
        // rotation_y = 0.5 turns it -30 degrees about the x axis.
        val maxRotation = 60f
        val model = Matrix4f()
        // Matrix4f translate and rotate each multiply onto the right of the current matrix, so the
        // result is T * Ry * Rx. A point is rotated about x first, then about y, and only then
        // moved by (model_x, model_y, -model_scale). With model_scale 1 the model sits one unit
        // down the negative z axis.
        model.translate(modelX, modelY, -modelScale)
        // this is the opengl y coordinate !!!!
        model.rotate(rx * maxRotation, 0f, 1f, 0f)
        model.rotate(-ry * maxRotation, 1f, 0f, 0f)

        // The model is made only of rotations and a translation, so it always has an inverse.
        // supplyInverseModelTransform returns true in this class, so the inverse is always
        // uploaded.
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

        // The light angles arrive in radians and are converted to the degrees rotate expects; the
        // 0.4 set by create gives about 22.9 degrees. The translation is last in the product, so
        // the light is placed at (0, 0, light_source_distance) and then swung by both rotations,
        // which keeps it that distance from the origin.
        var ls  = Matrix4f()
        ls.rotate(lsRY * 180f / PI.toFloat(), 0f, 1f, 0f)
        ls.rotate(lsRX * 180f / PI.toFloat(), 1f, 0f, 0f) // todo the angles should not just be a rotate about x and y !!!!
        ls.translate(0f, 0f, lsDistance)
        program.add("u_LightSourceTransform", 34, ls.array)
        // color1 drives the ambient colour and color2 the light-source colour. Both fall back to
        // grey here.
        program.add("u_AmbientColor", 24, colorToFloat4(Filter.getInt("color1", args, Color.GRAY)))
        program.add("u_SourceColor", 24, colorToFloat4(Filter.getInt("color2", args, Color.GRAY)))
        program.add("u_Gamma", 21, Filter.getFloat("gamma", args, 0f))
        program.add("u_Specular", 21, Filter.getFloat("specular", args, 0f))
        program.add("u_SurfaceSmoothness", 21, Filter.getFloat("surface_smoothness", args, 100f))
        program.add("u_NormalSmoothing", 21, Filter.getFloat("normal_smoothing", args, 0f))
    }

    /**
     * Gives a new instance and lets copyChildren carry over what the base class copies. The
     * program uid lives in the companion object, so the copy uses the same program.
     */
    override fun copy(): Filter? {
        val gl = HeightMapLightingGLTest2()
        copyChildren(gl)
        return gl
    }

    /**
     * The uid ignores args, so argument values never select a different program.
     */
    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun getName() = "planar_height_map_lighting"

    override fun getProgramFileName() = "perspective_continuous_height_map_lighting_test2"

    override fun getTileSize() = 256

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform() = true

    companion object {
        /**
         * Generated once, when the companion object is initialised, and shared by every instance
         * of this class.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = HeightMapLightingGLTest2::class.java.toString()

        /**
         * The scale parameter goes to view_scale, while model_scale is fixed at 1, and rx and ry
         * become rotation_x and rotation_y. With rx = 0.5 the model turns 30 degrees, as traced in
         * completeProgram. Both light angles start at 0.4 rather than the 0 that completeProgram
         * falls back to.
         */
        @JvmStatic
        fun create(source: Filter,
                   rx: Float,
                   ry: Float,
                   scale: Float,
                   intensity: Float): Filter {
            val filter = HeightMapLightingGLTest2()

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
            // Black, so by default the light source adds no color.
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
