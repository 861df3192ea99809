/*
 * Sets up the same perspective height-map lighting as HeightMapLightingGL, but points at a program
 * file with a test1 suffix. The uniforms for intensity, model and light matrices, colours and
 * shading are built the same way. Only source3 is read as an extra texture, and nothing is sent
 * for unit 1. The companion holds its own uid, separate from HeightMapLightingGL's, and create
 * presets shadows to 0.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

/**
 * Variant of [HeightMapLightingGL] that runs a test version of the lighting program.
 */
class HeightMapLightingGLTest1 : ImageGeomTransformGL() {

    /**
     * Returns this companion's uid for every instance and every args map, so it never matches
     * HeightMapLightingGL's id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    /**
     * Returns the same name string as HeightMapLightingGL, although getProgramFileName differs.
     */
    override fun getName(): String {
        return "planar_height_map_lighting"
    }

    override fun getProgramFileName(): String = "perspective_continuous_height_map_lighting_test1"

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun getTileSize(): Int {
        return 256
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Falls back to the base class's defaultIntensity when "intensity" is not supplied.
        val intensity = getFloat("intensity", args, defaultIntensity)
        program.add("u_Intensity", 21, intensity)

        val color_scheme = getFloat("color_scheme", args, 0.0f)
        program.add("u_ColorScheme", 21, color_scheme)

        //additional sources
        val bitm = getBitmap("source3", args, null)

        // The only extra source here is source3, fitted by aspect ratio into texture unit 2. When
        // it is absent, neither a texture nor u_Tex2Transform is added.
        if (bitm != null) {
            val bitmapAR = bitm.getWidth().toFloat() / bitm.getHeight()
            val outAR = outWidth / outHeight
            val fitMatrix = ImageTransformGL.getFitTransform(bitmapAR, outAR, 0f, 0f, 1f, 0f)
            program.addTexture(2, bitm, fitMatrix.array)
        }

        //Input image transform
        val modelx = getFloat("model_x", args, 0.0f)
        val modely = getFloat("model_y", args, 0.0f)
        val rx = getFloat("rotation_x", args, 0.0f)
        val ry = getFloat("rotation_y", args, 0.0f)
        val mscale = getFloat("model_scale", args, 1.0f)
        val mangle = getFloat("model_angle", args, 0.0f)

        // With post-multiplication the result is T·Ry·Rx, applied to vertices right to left:
        // rotate about x, rotate about y, then translate, with z set to -model_scale.
        val m = android.renderscript.Matrix4f()
        m.translate(modelx, modely, -mscale)
        // Each rotation argument is multiplied by 60 to give degrees. A rotation_y of 1 tilts the
        // model by -60° about x.
        m.rotate(rx * 60, 0f, 1.0f, 0.0f)
        m.rotate(-ry * 60, 1.0f, 0.0f, 0.0f)

        // A second matrix is built from m's entries and inverted, and is sent as
        // u_InverseModel3DTransform.
        val im = android.renderscript.Matrix4f(m.array)
        im.inverse()

        program.add("u_Model3DTransform", 34, m.array)
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, im.array)
        }

        // model shadows
        val shadows = getFloat("shadows", args, 0.0f)
        program.add("u_Shadows", 21, shadows)

        // light position
        val lsdist = getFloat("light_source_distance", args, 10.0f)
        program.add("u_LSDistance", 21, lsdist)
        val lsax = getFloat("light_source_angle_x", args, 0.0f)
        val lsay = getFloat("light_source_angle_y", args, 0.0f)

        // The light sits at light_source_distance along z and is then rotated about x and y.
        // Radian angles become degrees through 180/π, so 0.4 gives about 22.92°.
        val m2 = android.renderscript.Matrix4f()
        m2.rotate(lsay * 180 / 3.1415927f, 0f, 1f, 0f)
        m2.rotate(lsax * 180 / 3.1415927f, 1f, 0f, 0f)
        m2.translate(0f, 0f, lsdist)
        program.add("u_LightSourceTransform", 34, m2.array)

        // color modes and values
        program.add("u_AmbientColor", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
        // Both colours are packed ints expanded by colorToFloat4, and both default to gray when
        // their arguments are missing.
        program.add("u_SourceColor", 24, colorToFloat4(getInt("color2", args, Color.GRAY)))

        // Gamma, specular and normal smoothing fall back to 0, and surface smoothness falls back
        // to 100.
        program.add("u_Gamma", 21, getFloat("gamma", args, 0.0f))
        program.add("u_Specular", 21, getFloat("specular", args, 0.0f))
        program.add("u_SurfaceSmoothness", 21, getFloat("surface_smoothness", args, 100.0f))
        program.add("u_NormalSmoothing", 21, getFloat("normal_smoothing", args, 0.0f))
    }

    /**
     * Copies through copyChildren into a fresh instance, because the class holds no fields of its
     * own.
     */
    override fun copy(): Filter {
        val cp = HeightMapLightingGLTest1()
        copyChildren(cp)
        return cp
    }

    companion object {

        val TAG = HeightMapLightingGLTest1::class.java.toString()
        /**
         * Created once with the companion and returned by getProgramUid for every instance.
         */
        internal var uid = GLUtilities.generateUid()

        /**
         * Same presets as HeightMapLightingGL.create except shadows, which is 0 here, so the
         * returned filter starts with shadows set to zero.
         */
        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float): Filter {
            val hm = HeightMapLightingGLTest1()
            hm.setArg("source", source)
            hm.setArg("model_scale", Constant(1.0f))
            hm.setArg("rotation_x", Constant(rx))
            hm.setArg("rotation_y", Constant(ry))
            hm.setArg("rotation_z", Constant(0.0f))
            hm.setArg("model_x", Constant(0f))
            hm.setArg("model_y", Constant(0f))
            hm.setArg("view_scale", Constant(scale))
            hm.setArg("view_x", Constant(0f))
            hm.setArg("view_y", Constant(0f))
            hm.setArg("view_angle", Constant(0f))
            hm.setArg("intensity", Constant(intensity))
            hm.setArg("color_scheme", Constant(0f))
            hm.setArg("color1", Color.GRAY)
            hm.setArg("color2", Color.BLACK)
            hm.setArg("gamma", 0.0f)
            hm.setArg("specular", 0.0f)
            hm.setArg("surface_smoothness", 100.0f)
            hm.setArg("normal_smoothing", 0.0f)
            hm.setArg("shadows", 0f)
            hm.setArg("light_source_distance", 10.0f)
            hm.setArg("light_source_angle_x", 0.4f)
            hm.setArg("light_source_angle_y", 0.4f)

            return hm
        }
    }
}
