/*
 * Lights the picture as a height map and sends the results to its shader. completeProgram builds
 * the model matrix from position, depth and two rotation args, and it inverts a second matrix made
 * from the same array. It then builds the light's matrix from two angles and a distance and adds
 * colour and shading floats. create fixes model_scale at 1 and puts the caller's scale into
 * view_scale. All instances share one uid and use a tile size of 256.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix4f
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

/**
 * The light version of HeightMapReflectGL: the picture as a reflective height map, without depth
 * map, background image, background mode or surface smoothness.
 */
class HeightMapReflectLightGL : ImageGeomTransformGL() {

    companion object {
        @JvmStatic
        fun create(source: Filter,
                   rx: Float, ry: Float, scale: Float, intensity: Float):
                Filter {
            val filter = HeightMapReflectLightGL()
            filter.setArg("source", source)
            // model_scale is fixed at 1; the scale parameter is stored as view_scale instead.
            filter.setArg("model_scale", Constant(1.0f))
            filter.setArg("rotation_x", Constant(rx))
            filter.setArg("rotation_y", Constant(ry))
            filter.setArg("rotation_z", Constant(0.0f))
            filter.setArg("model_x", Constant(0.0f))
            filter.setArg("model_y", Constant(0.0f))
            filter.setArg("view_scale", Constant(scale))
            filter.setArg("view_x", Constant(0.0f))
            filter.setArg("view_y", Constant(0.0f))
            filter.setArg("view_angle", Constant(0.0f))
            filter.setArg("intensity", Constant(intensity))
            filter.setArg("color_scheme", Constant(0.0f))
            filter.setArg("color1", Color.BLACK)
            filter.setArg("color2", Color.BLACK)
            filter.setArg("gamma", 0.0f)
            filter.setArg("specular", 0.0f)
            // create sets smoothing to 100 and gamma, specular and shadows to 0, while
            // completeProgram falls back to 0 for a missing normal_smoothing.
            filter.setArg("normal_smoothing", 100.0f)
            filter.setArg("shadows", 0.0f)
            filter.setArg("light_source_distance", 10.0f)
            // Both light angles are 0.4 rad, about 22.9° after the conversion in completeProgram.
            filter.setArg("light_source_angle_x", 0.4f)
            filter.setArg("light_source_angle_y", 0.4f)
            return filter
        }

        internal var uid = GLUtilities.generateUid()
        val TAG = HeightMapReflectLightGL::class.java.toString()
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun getName(): String {
        return "planar_height_map_reflective_light"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun getProgramFileName(): String {
        return "perspective_continuous_height_map_reflective_light"
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, getDefaultIntensity()))
        program.add("u_ColorScheme", 21, getFloat("color_scheme", args, 0.0f))

        val modelTransform = Matrix4f()
        // Matrix4f post-multiplies, so a point is rotated first and then moved by (model_x,
        // model_y). It is also pushed model_scale units along −z; with model_scale 1 that is one
        // unit.
        modelTransform.translate(getFloat("model_x", args, 0.0f), getFloat("model_y", args, 0.0f), -getFloat("model_scale", args, 1.0f))
        // rotation_x turns about the y axis and rotation_y, negated, about the x axis. Both are
        // multiplied by 60, and rotate takes degrees, so a value of 1 gives 60°.
        modelTransform.rotate(getFloat("rotation_x", args, 0.0f) * 60.0f, 0.0f, 1.0f, 0.0f)
        modelTransform.rotate(-getFloat("rotation_y", args, 0.0f) * 60.0f, 1.0f, 0.0f, 0.0f)
        // inverse() changes the matrix it is called on, so it is applied to a second matrix built
        // from the model's array, and modelTransform stays as it was.
        val inverseModelTransform = Matrix4f(modelTransform.array)
        inverseModelTransform.inverse()
        program.add("u_Model3DTransform", 34, modelTransform.array)
        // Always true in this class, so both matrices are always sent.
        if (supplyInverseModelTransform())
            program.add("u_InverseModel3DTransform", 34, inverseModelTransform.array)

        // light source
        program.add("u_Shadows", 21, getFloat("shadows", args, 0.0f))
        val lsd: Float = getFloat("light_source_distance", args, 10f)
        program.add("u_LSDistance", 21, lsd)
        val lModelTransform = Matrix4f()
        // The angles are radians turned into degrees by ×180/π, because rotate takes degrees.
        lModelTransform.rotate((getFloat("light_source_angle_y", args, 0f) * 180f) / 3.1415926535897932384626433832795f, 0.0f, 1.0f, 0.0f)
        lModelTransform.rotate((getFloat("light_source_angle_x", args, 0f) * 180f) / 3.1415926535897932384626433832795f, 1.0f, 0.0f, 0.0f)
        // Added after both rotations, so the light is first placed lsd units along +z and then
        // turned. With lsd 10 it stays 10 units from the origin.
        lModelTransform.translate(0.0f, 0.0f, lsd)
        program.add("u_LightSourceTransform", 34, lModelTransform.array)

        // Missing colours fall back to gray, while create sets both colours to black.
        program.add("u_AmbientColor", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
        program.add("u_SourceColor", 24, colorToFloat4(getInt("color2", args, Color.GRAY)))
        program.add("u_Gamma", 21, getFloat("gamma", args, 0.0f))
        program.add("u_Specular", 21, getFloat("specular", args, 0.0f))
        program.add("u_NormalSmoothing", 21, getFloat("normal_smoothing", args, 0.0f))
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        val copy = HeightMapReflectLightGL()
        copyChildren(copy)
        return copy
    }

    override fun getTileSize(): Int {
        // The same value for every instance.
        return 256
    }
}
