/*
 * Configures a GL height-map surface render. completeProgram reads the filter's named arguments,
 * falling back to fixed defaults. It hands the DefaultProgram uniforms, two optional textures, a
 * model matrix with its inverse, and a light-source matrix. The program is located through
 * getProgramFileName and cached under one class-wide uid, so every instance shares it. The
 * companion create builds a preset instance with a fixed background.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

/**
 * Perspective height-map triangle surface filter; the rendering itself is done by the GL program
 * named by [getProgramFileName], this class only supplies its uniforms and textures.
 */
class HeightMapTriangleSurfaceTest1 : ImageGeomTransformGL() {

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Intensity falls back to getDefaultIntensity() from the base class rather than to a fixed
        // constant.
        program.add("u_Intensity", 21, getFloat("intensity", args, getDefaultIntensity()))
        program.add("u_ColorScheme", 21, getFloat("color_scheme", args, 0.0f))

        // The second texture is optional. Its fit transform relates the bitmap aspect ratio to the
        // output ratio: a 1920x1080 bitmap on a 1000x1000 output gives ratio1 ≈ 1.778 and ratio2 =
        // 1.0. A zero-height bitmap yields an infinite or NaN ratio, not an exception.
        val tex1 = getBitmap("source2", args, null)
        if (tex1 != null) {

            val ratio1 = tex1.width.toFloat() / tex1.height.toFloat()
            val ratio2 = outWidth / outHeight

            val m1 = ImageTransformGL.getFitTransform(
                    ratio1, ratio2, 0.0f,
                    0.0f, 1.0f, 0.0f)


            program.addTexture(1, tex1, m1.array)
        } else {
            // Without source2, an all-zero 3x3 matrix is still supplied, so the uniform always has
            // a value.
            program.add("u_Tex1Transform", 33, FloatArray(9))
        }

        val tex2 = getBitmap("source3", args, null)
        if (tex2 != null) {

            val ratio1 = tex2.width.toFloat() / tex2.height.toFloat()
            val ratio2 = outWidth / outHeight

            val m2 = ImageTransformGL.getFitTransform(
                    ratio1, ratio2, 0.0f,
                    0.0f, 1.0f, 0.0f)


            program.addTexture(2, tex2, m2.array)
        } else {
            program.add("u_Tex2Transform", 33, FloatArray(9))
        }

        val modelX = getFloat("model_x", args, 0.0f)
        val modelY = getFloat("model_y", args, 0.0f)
        val rotationX = getFloat("rotation_x", args, 0.0f)
        val rotationY = getFloat("rotation_y", args, 0.0f)
        val modelScale = getFloat("model_scale", args, 1.0f)
        // Read but not applied to the model transform.
        val modelAngle = getFloat("model_angle", args, 0.0f)

        // The model scale is applied as a distance along z rather than as a scale.
        val matrix = android.renderscript.Matrix4f()
        // Matrix4f translate and rotate post-multiply, so a vertex is rotated about X first, then
        // about Y, then translated. Each unit of rotation_x turns 60 degrees about the Y axis, so
        // 0.5 gives 30 degrees; rotation_y is negated and turns about X.
        matrix.translate(modelX, modelY, -modelScale)
        matrix.rotate(60.0f * rotationX, 0f, 1f, 0f)
        matrix.rotate(-60.0f * rotationY, 1f, 0f, 0f)

        // The inverse is taken on a copy, so matrix keeps the forward transform that is uploaded
        // next.
        var imatrix = android.renderscript.Matrix4f(matrix.array)
        imatrix.inverse()

        program.add("u_Model3DTransform", 34, matrix.array)

        // supplyInverseModelTransform returns true in this class, so the inverse is always
        // uploaded.
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, imatrix.array)
        }

        program.add("u_Count", 21, getFloat("count", args, 10.0f))
        program.add("u_Shadows", 21, getFloat("shadows", args, 0.0f))


        val lsDistance = getFloat("light_source_distance", args, 10.0f)
        program.add("u_LSDistance", 21, lsDistance)

        val angleX = getFloat("light_source_angle_x", args, 0.0f)
        val angleY = getFloat("light_source_angle_y", args, 0.0f)

        // Light source angles are given in radians, Matrix4f.rotate expects degrees.
        val lightSourceTransform = android.renderscript.Matrix4f()
        // Because of post-multiplication the translation acts first. The light starts at (0, 0,
        // lsDistance) and is rotated about X, then Y, so it stays lsDistance from the origin. With
        // zero angles and the default distance it sits at (0, 0, 10).
        lightSourceTransform.rotate(180.0f * angleY / 3.1415927f, 0f, 1f, 0f)
        lightSourceTransform.rotate(180.0f * angleX / 3.1415927f, 1f, 0f, 0f)
        lightSourceTransform.translate(0.0f, 0.0f, lsDistance)

        program.add("u_LightSourceTransform", 34, lightSourceTransform.array)

        // Colors are ARGB ints converted by colorToFloat4; any missing color defaults to white.
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)))
        program.add("u_Color2", 24, colorToFloat4(getInt("color2", args, Color.WHITE)))
        program.add("u_Color3", 24, colorToFloat4(getInt("color3", args, Color.WHITE)))
        program.add("u_Glow", 21, getFloat("glow", args, 0.0f))
        program.add("u_Thickness", 21, getFloat("thickness", args, 10.0f))
        program.add("u_Gamma", 21, getFloat("gamma", args, 0.0f))
        program.add("u_Specular", 21, getFloat("specular", args, 0.0f))
        program.add("u_SurfaceSmoothness", 21, getFloat("surface_smoothness", args, 100.0f))
        program.add("u_NormalSmoothing", 21, getFloat("normal_smoothing", args, 0.0f))
        program.add("u_Reflectivity", 21, getFloat("reflectivity", args, 0.0f))
        // Unrecognized strings map to 0; a missing argument defaults to DOUBLE_PLANE and so to 1.
        val bckGrndMode = getString("background_mode", args, Constants.DOUBLE_PLANE)
        val bckGrndModeI = when (bckGrndMode) {
            Constants.DOUBLE_PLANE -> 1
            Constants.BOX_MAP -> 2
            Constants.FIXED -> 3
            else -> 0
        }
        program.add("u_BackgroundMode", 10, bckGrndModeI)

    }

    /**
     * The uid is the same whatever args holds, so all argument sets share one program.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "perspective_height_map_triangle_surface_with_frame_test1"
    }

    override fun getProgramFileName(): String {
        return "perspective_height_map_triangle_surface_with_frame_test1"
    }

    override fun getTileSize(): Int {
        return 256
    }

    /**
     * Creates a fresh instance and lets copyChildren fill it from this filter before returning it.
     */
    override fun copy(): Filter {
        val rc = HeightMapTriangleSurfaceTest1()
        this.copyChildren(rc)
        return rc
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun supplyInverseViewTransform(): Boolean {
        return true
    }

    companion object {

        val TAG = HeightMapTriangleSurfaceTest1::class.java.toString()

        /**
         * Generated once when the companion object initializes and shared by every instance.
         */
        internal var uid = GLUtilities.generateUid()

        /**
         * rx and ry become rotation_x and rotation_y, and scale becomes view_scale.
         * background_mode FIXED maps to 3 in completeProgram. color1 is left unset, so it stays
         * white.
         */
        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float, count: Float): Filter {

            val f: Filter = HeightMapTriangleSurfaceTest1().apply {
                setArg("source", source)
                setArg("model_scale", Constant(1.0f))
                setArg("rotation_x", Constant(rx))
                setArg("rotation_y", Constant(ry))
                setArg("rotation_z", Constant(0.0f))
                setArg("model_x", Constant(0.0f))
                setArg("model_y", Constant(0.0f))
                setArg("view_scale", Constant(scale))
                setArg("view_x", Constant(0.0f))
                setArg("view_y", Constant(0.0f))
                setArg("view_angle", Constant(0.0f))
                setArg("count", count)
                setArg("thickness", 6.0f)
                setArg("intensity", Constant(intensity))
                setArg("color_scheme", Constant(0.0f))
                setArg("specular", 0.0f)
                setArg("color2", Color.BLACK)
                setArg("color3", Color.GRAY)
                setArg("gamma", 0.0f)
                setArg("glow", 0.0f)
                setArg("background_mode", Constants.FIXED)
            }
            return f
        }
    }

}
