/*
 * Sets up the reflective variant of the perspective height-map pass: the same texture,
 * model-matrix and light-matrix uniforms as HeightMapPixels, without count and thickness. It adds
 * ambient and source colors and a background-mode selector. create seeds the arguments, and
 * completeProgram turns the evaluated args into uniforms and optional textures on each call. All
 * instances share one class-wide program id.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix4f
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.Log
import java.util.HashMap
import kotlin.jvm.JvmStatic

/**
 *  background modes:
 *  0 = any other mode
 *  1 = double plane
 *  2 = box-mapped
 */
class HeightMapReflectGL : ImageGeomTransformGL() {

    companion object {
        @JvmStatic
        fun create(source: Filter,
                   rx: Float, ry: Float, scale: Float, intensity: Float):
                Filter {
            // Unlike HeightMapPixels, create picks the BOX_MAP background, black ambient and
            // source colors, and a light 10 units away at 0.4 rad on both axes. normal_smoothing
            // is set to 100 here, while completeProgram falls back to 0 when it is absent.
            val filter = HeightMapReflectGL()
            filter.setArg("source", source)
            filter.setArg("background_mode", Constants.BOX_MAP)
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
            filter.setArg("surface_smoothness", 100.0f)
            filter.setArg("normal_smoothing", 100.0f)

            filter.setArg("shadows", 0.0f)
            filter.setArg("light_source_distance", 10.0f)
            filter.setArg("light_source_angle_x", 0.4f)
            filter.setArg("light_source_angle_y", 0.4f)
            return filter
        }

        /**
         * Returned by getProgramUid whatever the args, so every HeightMapReflectGL reports the
         * same program id.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = HeightMapReflectGL::class.java.toString()
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun getName(): String {
        // The filter name differs from the shader file name returned by getProgramFileName below.
        return "planar_height_map_reflective"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun getProgramFileName(): String {
        return "perspective_continuous_height_map_reflective"
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity",
                21,
                getFloat("intensity", args, getDefaultIntensity()))
        program.add("u_ColorScheme",
                21,
                getFloat("color_scheme", args, 0.0f))
        // The resolved bitmap is logged, null when no second image is supplied. A present image is
        // fitted to the output aspect on texture unit 1; otherwise u_Tex1Transform is set to nine
        // zeros.
        val source2 = getBitmap("source2", args, null)
        Log.d(TAG, ">>>>>>>>> REFLET source2 = $source2")
        if (source2 != null) {
            Log.d(TAG, ">>>>>>>>> REFLET set source2")
            val pixelAspect = source2.width / source2.height.toFloat()
            val textureAspect = outWidth / outHeight
            val textureTransform = ImageTransformGL.getFitTransform(pixelAspect, textureAspect, 0f, 0f, 1f, 0f)
            program.addTexture(1, source2, textureTransform.array)
        } else {
            program.add("u_Tex1Transform", 33, floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
        }
        // Same handling as source2, on texture unit 2 and u_Tex2Transform.
        val source3 = getBitmap("source3", args, null)
        Log.d(TAG, ">>>>>>>>> REFLET source3 = $source3")
        if (source3 != null) {
            Log.d(TAG, ">>>>>>>>> REFLET set source3")
            val pixelAspect = source3.width / source3.height.toFloat()
            val textureAspect = outWidth / outHeight
            val textureTransform = ImageTransformGL.getFitTransform(pixelAspect, textureAspect, 0f, 0f, 1f, 0f)
            program.addTexture(2, source3, textureTransform.array)
        } else {
            program.add("u_Tex2Transform", 33, floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
        }
        val modelX = getFloat("model_x", args, 0.0f)
        val modelY = getFloat("model_y", args, 0.0f)
        val rotX = getFloat("rotation_x", args, 0.0f)
        val rotY = getFloat("rotation_y", args, 0.0f)
        val scale = getFloat("model_scale", args, 1.0f)
        getFloat("model_angle", args, 0.0f)
        // Vertices are rotated first, 60 degrees per unit of rotation_x about Y and of negated
        // rotation_y about X, and then moved by model_scale along -z, because Matrix4f
        // post-multiplies each step.
        val modelTransform = Matrix4f()
        modelTransform.translate(modelX, modelY, -scale)
        modelTransform.rotate(rotX * 60.0f, 0.0f, 1.0f, 0.0f)
        modelTransform.rotate(-rotY * 60.0f, 1.0f, 0.0f, 0.0f)
        // A separate matrix is inverted so the forward transform is uploaded as built; the
        // override always returns true, so the inverse is always sent.
        val inverseModelTransform = Matrix4f(modelTransform.array)
        inverseModelTransform.inverse()
        program.add("u_Model3DTransform", 34, modelTransform.array)
        if (supplyInverseModelTransform())
            program.add("u_InverseModel3DTransform", 34, inverseModelTransform.array)

        // light source
        program.add("u_Shadows", 21, getFloat("shadows", args, 0.0f))
        val lsd: Float = getFloat("light_source_distance", args, 10f)
        program.add("u_LSDistance", 21, lsd)
        val lsAngleX: Float = getFloat("light_source_angle_x", args, 0f)
        val lsAngleY: Float = getFloat("light_source_angle_y", args, 0f)
        // Angles in radians are converted to degrees: create's 0.4 gives about 22.9 degrees per
        // axis. Translating after the rotations places the light 10 units out along the rotated z
        // axis.
        val lModelTransform = Matrix4f()
        lModelTransform.rotate((lsAngleY * 180f) / 3.1415926535897932384626433832795f, 0.0f, 1.0f, 0.0f)
        lModelTransform.rotate((lsAngleX * 180f) / 3.1415926535897932384626433832795f, 1.0f, 0.0f, 0.0f)
        lModelTransform.translate(0.0f, 0.0f, lsd)
        program.add("u_LightSourceTransform", 34, lModelTransform.array)

        // ambient and source colors
        program.add("u_AmbientColor", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
        program.add("u_SourceColor", 24, colorToFloat4(getInt("color2", args, Color.GRAY)))
        program.add("u_Gamma", 21, getFloat("gamma", args, 0.0f))
        program.add("u_Specular", 21, getFloat("specular", args, 0.0f))
        program.add("u_SurfaceSmoothness", 21, getFloat("surface_smoothness", args, 100.0f))
        program.add("u_NormalSmoothing", 21, getFloat("normal_smoothing", args, 0.0f))
        // background mode
        val bkgndMode = getString("background_mode", args, Constants.DOUBLE_PLANE)
        when (bkgndMode) {
            Constants.DOUBLE_PLANE -> program.add("u_BackgroundMode", 10, 1)
            Constants.BOX_MAP -> program.add("u_BackgroundMode", 10, 2)
            else -> program.add("u_BackgroundMode", 10, 0)
        }
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        var copy = HeightMapReflectGL()
        copyChildren(copy)
        return copy
    }

    override fun getTileSize(): Int {
        return 256
    }
}
