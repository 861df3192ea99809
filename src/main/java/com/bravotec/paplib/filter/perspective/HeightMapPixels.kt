/*
 * Sets up a GL shader pass that draws an image as a rotated, lit 3D surface, using the shader
 * named by getProgramFileName. The companion's create seeds named arguments, and completeProgram
 * reads the evaluated values back from args, with its own fallbacks for missing keys. It then
 * pushes them into the program as uniforms and optional extra textures. The model and light
 * matrices are rebuilt on every call, so the instance keeps no render state between passes.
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
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class HeightMapPixels : ImageGeomTransformGL() {

    companion object {
        @JvmStatic
        fun create(source: Filter,
                   rx: Float, ry: Float, scale: Float, intensity: Float, count: Float):
                Filter {
            // Only rotation, view scale, intensity and count come from the caller; the other keys
            // are pinned to neutral values, so completeProgram's fallbacks do not apply to them:
            // for example, thickness is sent as 0, not its fallback of 10.
            val filter = HeightMapPixels()
            filter.setArg("source", source)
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
            filter.setArg("count", count)
            filter.setArg("intensity", Constant(intensity))
            filter.setArg("color_scheme", Constant(0.0f))
            filter.setArg("thickness", Constant(0.0f))
            filter.setArg("specular", 0.0f)
            filter.setArg("color2", Color.BLACK)
            filter.setArg("color3", Color.GRAY)
            filter.setArg("gamma", 0.0f)
            filter.setArg("glow", 0.0f)
            return filter
        }

        /**
         * Generated once for the companion and returned by getProgramUid for every instance and
         * argument set, so all HeightMapPixels filters report one program id.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = HeightMapPixels::class.java.toString()
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun getName(): String {
        return "perspective_height_map_pixels"
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun getProgramFileName(): String {
        return "perspective_height_map_pixels"
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        program.add("u_Intensity",
                21,
                getFloat("intensity", args, getDefaultIntensity()))
        program.add("u_ColorScheme",
                21,
                getFloat("color_scheme", args, 0.0f))
        // When a second image is present it goes to texture unit 1 with a transform fitting its
        // aspect to the output: a 1024x512 bitmap gives pixelAspect 2.0 against 1.0 for an 800x800
        // output. When it is absent, u_Tex1Transform is still set, to nine zeros.
        val source2 = getBitmap("source2", args, null)
        if (source2 != null) {
            val pixelAspect = source2.width / source2.height.toFloat()
            val textureAspect = outWidth / outHeight
            val textureTransform = ImageTransformGL.getFitTransform(pixelAspect, textureAspect, 0f, 0f, 1f, 0f)
            program.addTexture(1, source2, textureTransform.array)
        } else {
            program.add("u_Tex1Transform", 33, floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f))
        }
        // Same handling as source2, on texture unit 2 and u_Tex2Transform.
        val source3 = getBitmap("source3", args, null)
        if (source3 != null) {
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
        // Matrix4f post-multiplies, so building translate then rotate makes vertices rotate first
        // and then move by model_scale along -z. rotation_x turns about the Y axis and rotation_y,
        // negated, about X, at 60 degrees per unit: 0.5 gives 30 degrees.
        val modelTransform = Matrix4f()
        modelTransform.translate(modelX, modelY, -scale)
        modelTransform.rotate(rotX * 60.0f, 0.0f, 1.0f, 0.0f)
        modelTransform.rotate(-rotY * 60.0f, 1.0f, 0.0f, 0.0f)
        // A second Matrix4f is inverted rather than modelTransform itself, which is still uploaded
        // as the forward transform. The override below always returns true, so the inverse is
        // always sent.
        val inverseModelTransform = Matrix4f(modelTransform.array)
        inverseModelTransform.inverse()
        program.add("u_Model3DTransform", 34, modelTransform.array)
        if (supplyInverseModelTransform())
            program.add("u_InverseModel3DTransform", 34, inverseModelTransform.array)

        // height map scalings
        program.add("u_Count", 21, getFloat("count", args, 10.0f))
        // The fallback of 10 applies only when the key is absent; create sets thickness to 0.
        program.add("u_Thickness", 21, getFloat("thickness", args, 10.0f))

        // light source
        program.add("u_Shadows", 21, getFloat("shadows", args, 0.0f))
        // The distance is sent as a scalar here and is also built into the light matrix by the
        // translate below.
        val lsd: Float = getFloat("light_source_distance", args, 10f)
        program.add("u_LSDistance", 21, lsd)
        val lsangleX: Float = getFloat("light_source_angle_x", args, 0f)
        val lsangleY: Float = getFloat("light_source_angle_y", args, 0f)
        val lmodelTransform = Matrix4f()
        // Light angles are read as radians and converted to the degrees that rotate expects: 0.4
        // becomes about 22.9 degrees. Rotating before translating puts the light lsd units along
        // the rotated z axis, at (0, 0, lsd) when both angles are 0.
        lmodelTransform.rotate((lsangleY * 180f) / 3.1415926535897932384626433832795f, 0.0f, 1.0f, 0.0f)
        lmodelTransform.rotate((lsangleX * 180f) / 3.1415926535897932384626433832795f, 1.0f, 0.0f, 0.0f)
        lmodelTransform.translate(0.0f, 0.0f, lsd)
        program.add("u_LightSourceTransform", 34, lmodelTransform.array)

        // indexed colors
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)))
        program.add("u_Color2", 24, colorToFloat4(getInt("color2", args, Color.WHITE)))
        program.add("u_Color3", 24, colorToFloat4(getInt("color3", args, Color.WHITE)))
        // The glow key is read as an int for u_Blur, falling back to 1 when it is absent.
        program.add("u_Blur", 21, getInt("glow", args, 1))
        program.add("u_Gamma", 21, getFloat("gamma", args, 0.0f))
        program.add("u_Specular", 21, getFloat("specular", args, 0.0f))
        program.add("u_SurfaceSmoothness", 21, getFloat("surface_smoothness", args, 100.0f))
        program.add("u_NormalSmoothing", 21, getFloat("normal_smoothing", args, 0.0f))
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        var copy = HeightMapPixels()
        copyChildren(copy)
        return copy
    }

    override fun getTileSize(): Int {
        return 256
    }
}
