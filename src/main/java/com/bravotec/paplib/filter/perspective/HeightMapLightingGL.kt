/*
 * Renders relighting of a source image in perspective by filling a GL program with uniforms and
 * textures taken from the filter's named arguments. completeProgram reads each argument with a
 * fallback default. It fits the optional source2 and source3 bitmaps to the output aspect ratio
 * and builds a model matrix and its inverse from the position and rotation arguments. It then
 * builds a light-source matrix from two angles and a distance, and adds colours and
 * surface-shading scalars. The companion's create presets every argument, so the filter renders
 * without further setup.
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
 * 3D lighting of an image shaded from a height map, rendered through a GL program.
 */
class HeightMapLightingGL : ImageGeomTransformGL() {

    /**
     * The args map is ignored; every instance returns the single uid held by the companion object,
     * whatever its arguments.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "planar_height_map_lighting"
    }

    override fun getProgramFileName(): String = "perspective_continuous_height_map_lighting"

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun getTileSize(): Int {
        return 256
    }

    /**
     * Returning true makes completeProgram also upload u_InverseModel3DTransform next to the
     * forward model matrix.
     */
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
        // When "intensity" is absent, the value falls back to defaultIntensity, which the base
        // class supplies.
        val intensity = getFloat("intensity", args, defaultIntensity)
        program.add("u_Intensity", 21, intensity)

        val color_scheme = getFloat("color_scheme", args, 0.0f)
        program.add("u_ColorScheme", 21, color_scheme)

        // additional sources
        var bitm = getBitmap("source2", args, null)

        // The fit matrix comes from the two aspect ratios. For example, an 800x600 bitmap gives
        // 1.333 and a 1080x1920 output gives 0.5625. A zero height makes the float division yield
        // Infinity or NaN rather than throw.
        if (bitm != null) {
            val bitmapAR = bitm.getWidth().toFloat() / bitm.getHeight()
            val outAR = outWidth / outHeight
            val fitMatrix = ImageTransformGL.getFitTransform(bitmapAR, outAR, 0f, 0f, 1f, 0f)
            program.addTexture(1, bitm, fitMatrix.array)
        } else {
            // Without source2, no texture is bound to unit 1 and an all-zero 3x3 matrix is sent as
            // u_Tex1Transform instead.
            val m = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
            program.add("u_Tex1Transform", 33, m)
        }

        // bitm is reused for source3, which goes to texture unit 2. When it is absent, a zero
        // u_Tex2Transform is sent.
        bitm = getBitmap("source3", args, null)

        if (bitm != null) {
            val bitmapAR = bitm.getWidth().toFloat() / bitm.getHeight()
            val outAR = outWidth / outHeight
            val fitMatrix = ImageTransformGL.getFitTransform(bitmapAR, outAR, 0f, 0f, 1f, 0f)
            program.addTexture(2, bitm, fitMatrix.array)
        } else {
            val m = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f)
            program.add("u_Tex2Transform", 33, m)
        }

        // Input image model positioning
        val modelx = getFloat("model_x", args, 0.0f)
        val modely = getFloat("model_y", args, 0.0f)
        val rx = getFloat("rotation_x", args, 0.0f)
        val ry = getFloat("rotation_y", args, 0.0f)
        val mscale = getFloat("model_scale", args, 1.0f)
        val mangle = getFloat("model_angle", args, 0.0f)

        // Matrix4f post-multiplies, so m = T·Ry·Rx. A vertex is turned about x, then about y, and
        // then moved to (model_x, model_y, -model_scale).
        val m = android.renderscript.Matrix4f()
        m.translate(modelx, modely, -mscale)
        // rotation_x is scaled by 60 into degrees about the y axis, so 0.5 gives 30°. rotation_y
        // is negated and scaled the same way about the x axis.
        m.rotate(rx * 60, 0f, 1.0f, 0.0f)
        m.rotate(-ry * 60, 1.0f, 0.0f, 0.0f)

        // im starts from m's entries and is inverted in place, so the program receives both
        // directions of the model transform.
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

        // The light matrix is Ry·Rx·T(0,0,distance), which places the light lsdist along z and
        // then tilts it by both angles. The angles are radians turned into degrees, so 0.4 gives
        // about 22.92°.
        val m2 = android.renderscript.Matrix4f()
        m2.rotate(lsay * 180 / 3.1415927f, 0f, 1f, 0f)
        m2.rotate(lsax * 180 / 3.1415927f, 1f, 0f, 0f)
        m2.translate(0f, 0f, lsdist)
        program.add("u_LightSourceTransform", 34, m2.array)

        // color modes and values
        program.add("u_AmbientColor", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
        // colorToFloat4 unpacks packed ARGB ints into four floats. Both colours fall back to gray
        // when their arguments are missing.
        program.add("u_SourceColor", 24, colorToFloat4(getInt("color2", args, Color.GRAY)))

        // normal map manipulation
        program.add("u_Gamma", 21, getFloat("gamma", args, 0.0f))
        // These shading scalars pass straight through. surface_smoothness is the only one whose
        // fallback, 100, is not zero.
        program.add("u_Specular", 21, getFloat("specular", args, 0.0f))
        program.add("u_SurfaceSmoothness", 21, getFloat("surface_smoothness", args, 100.0f))
        program.add("u_NormalSmoothing", 21, getFloat("normal_smoothing", args, 0.0f))
    }

    /**
     * The new instance gets its state only through copyChildren, because this class adds no fields
     * of its own.
     */
    override fun copy(): Filter {
        val cp = HeightMapLightingGL()
        copyChildren(cp)
        return cp
    }

    companion object {

        val TAG = HeightMapLightingGL::class.java.toString()
        /**
         * Generated once, when the companion is initialized, and shared by all instances.
         */
        internal var uid = GLUtilities.generateUid()

        /**
         * The scale parameter goes to view_scale, while model_scale is fixed at 1. Several presets
         * differ from completeProgram's fallbacks: shadows 90 instead of 0, light angles 0.4 rad
         * instead of 0, and color2 black instead of gray.
         */
        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float): Filter {
            val hm = HeightMapLightingGL()
            hm.setArg("source", source)
            hm.setArg("model_scale", Constant(1f))
            hm.setArg("rotation_x", Constant(rx))
            hm.setArg("rotation_y", Constant(ry))
            hm.setArg("rotation_z", Constant(0f))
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
            hm.setArg("shadows", 90.0f)
            hm.setArg("light_source_distance", 10.0f)
            hm.setArg("light_source_angle_x", 0.4f)
            hm.setArg("light_source_angle_y", 0.4f)

            return hm
        }
    }
}
