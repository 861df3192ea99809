/*
 * Sets up a GL image filter's shader program by reading the filter's named arguments, with a
 * default for each, and passing them on as scalar, colour and 4x4 matrix uniforms plus up to two
 * extra textures. The extra bitmaps source2 and source3 go to texture units 1 and 2, each with a
 * transform built from its aspect ratio and the output's. A model matrix, its inverse and a
 * light-source matrix come from the rotation, position and light arguments. The companion's create
 * builds a preset instance, and every instance shares one program uid.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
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

class HeightMapTriangleSurfaceTest3: ImageGeomTransformGL() {
    override fun getName(): String =
        "perspective_height_map_triangle_surface_with_frame_test3"

    override fun getProgramFileName(): String =
        "perspective_height_map_triangle_surface_with_frame_test3"

    override fun getTileSize(): Int =
            256

    /**
     * Ignores args and returns the uid generated once in the companion, so every instance of this
     * class reports the same program uid whatever its arguments.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long =
            Companion.uid

    /**
     * @return true if the texture can be blended based on intensity
     */
    override fun isIntensityBlendable(): Boolean =
            true

    /**
     * @return true if the program should supply a 'u_InverseModel3DTransform' matrix to the shader
     */
    override fun supplyInverseModelTransform(): Boolean =
            true

    /**
     * @return true if the program should supply a 'u_InverseViewTransform' matrix to the shader
     */
    override fun supplyInverseViewTransform(): Boolean =
            true

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {

        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
        program.add("u_ColorScheme", 21, getFloat("color_scheme", args, 0f))

        // texture unit 1
        run {
            // source2 is optional: when it is absent the null default sends control to the else
            // branch.
            val optBm = getBitmap("source2", args, null)
            if (null != optBm) {
                val cmBitmap = optBm
                // Height is turned into a Float first so this is not integer division: a 1600x900
                // bitmap gives about 1.78 rather than 1.
                val imageAspectRatio = cmBitmap.width / cmBitmap.height.toFloat()
                val viewport = ImageTransformGL.getFitTransform(imageAspectRatio, outWidth / outHeight, 0f, 0f, 1f, 0f)
                program.addTexture(1, cmBitmap, viewport.array)
            } else {
                // With no bitmap, unit 1 gets no texture, but u_Tex1Transform is still given a
                // value of nine zeros.
                program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
            }
        }

        // texture unit 2
        run {
            val optBm = getBitmap("source3", args, null)
            if (null != optBm) {
                val cmBitmap = optBm
                val imageAspectRatio = cmBitmap.width / cmBitmap.height.toFloat()
                val viewport = ImageTransformGL.getFitTransform(imageAspectRatio, outWidth / outHeight, 0f, 0f, 1f, 0f)
                program.addTexture(2, cmBitmap, viewport.array)
            } else {
                // Same fallback as unit 1: with no source3, u_Tex2Transform gets nine zeros
                // instead of a texture.
                program.add("u_Tex2Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
            }
        }

        val modelX = getFloat("model_x", args, 0f)
        val modelY = getFloat("model_y", args, 0f)
        val rotationX = getFloat("rotation_x", args, 0f)
        val rotationY = getFloat("rotation_y", args, 0f)
        val modelScale = getFloat("model_scale", args, 1f)
        // model_angle is read but not applied to the transform
        getFloat("model_angle", args, 0f)
        val model = Matrix4f()
        // Each Matrix4f call multiplies onto the current matrix, so the order of this translate
        // and the two rotates sets the composed transform. model_scale becomes a negative z
        // offset, so the default 1 puts the model at z = -1.
        model.translate(modelX, modelY, -modelScale)
        // rotation_x turns about the y axis and rotation_y about the x axis, at 60 degrees per
        // unit: rotation_x 0.5 gives 30 degrees. rotation_y is negated.
        model.rotate(rotationX * 60f, 0f, 1f, 0f)
        model.rotate(-rotationY * 60f, 1f, 0f, 0f)
        // inverse() changes its matrix in place, so it runs on a second Matrix4f made from model's
        // values, leaving model intact for u_Model3DTransform.
        val inverseModel = Matrix4f(model.array)
        inverseModel.inverse()
        program.add("u_Model3DTransform", 34, model.array)
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, inverseModel.array)
        }


        program.add("u_Count", 21, getFloat("count", args, 10f))
        program.add("u_Shadows", 21, getFloat("shadows", args, 0f))

        val lsdist = getFloat("light_source_distance", args, 10f)
        program.add("u_LSDistance", 21, lsdist)

        val lsax = getFloat("light_source_angle_x", args, 0f)
        val lsay = getFloat("light_source_angle_y", args, 0f)
        val lsm = Matrix4f()
        // Light angles arrive in radians and are converted to the degrees that rotate expects:
        // PI/2 becomes 90. The y turn comes before the x turn, then the light is moved lsdist
        // along z.
        lsm.rotate(180f * lsay / Math.PI.toFloat(), 0f, 1f, 0f)
        lsm.rotate(180f * lsax / Math.PI.toFloat(), 1f, 0f, 0f)
        lsm.translate(0f, 0f, lsdist)
        program.add("u_LightSourceTransform", 34, lsm.array)


        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)))
        program.add("u_Color2", 24, colorToFloat4(getInt("color2", args, Color.WHITE)))
        program.add("u_Color3", 24, colorToFloat4(getInt("color3", args, Color.WHITE)))
        program.add("u_Glow", 21, getFloat("glow", args, 0f))
        program.add("u_Thickness", 21, getFloat("thickness", args, 10f))
        program.add("u_Gamma", 21, getFloat("gamma", args, 0f))
        program.add("u_Specular", 21, getFloat("specular", args, 0f))
        program.add("u_SurfaceSmoothness", 21, getFloat("surface_smoothness", args, 100f))
        program.add("u_NormalSmoothing", 21, getFloat("normal_smoothing", args, 0f))
        program.add("u_Reflectivity", 21, getFloat("reflectivity", args, 0f))


        // DOUBLE_PLANE, which is also the default when the argument is unset, gives 1, BOX_MAP
        // gives 2, FIXED gives 3, and any other string gives 0.
        when(getString("background_mode", args, Constants.DOUBLE_PLANE)) {
            Constants.DOUBLE_PLANE -> program.add("u_BackgroundMode", 10, 1)
            Constants.BOX_MAP -> program.add("u_BackgroundMode", 10, 2)
            Constants.FIXED -> program.add("u_BackgroundMode", 10, 3)
            else -> program.add("u_BackgroundMode", 10, 0)
        }
    }

    /**
     * Builds a fresh instance and passes it to copyChildren before returning it.
     */
    override fun copy(): Filter {
        val copy = HeightMapTriangleSurfaceTest3()
        copyChildren(copy)
        return copy
    }

    companion object {
        val TAG = HeightMapTriangleSurfaceTest3::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        /**
         * Preset factory. rx, ry, scale and intensity are wrapped in Constant values. model_scale
         * is fixed at 1 and positions and view offsets at 0. scale goes to view_scale, not
         * model_scale. thickness is set to 6 against completeProgram's default of 10. The FIXED
         * background makes completeProgram send mode 3.
         */
        @JvmStatic fun create(source: Filter, rx: Float, ry:Float, scale: Float, intensity: Float, count: Float): Filter {
            val o = HeightMapTriangleSurfaceTest3()
            o.setArg("source", source)
            o.setArg("model_scale", Constant(1f))
            o.setArg("rotation_x", Constant(rx))
            o.setArg("rotation_y", Constant(ry))
            o.setArg("rotation_z", Constant(0f))
            o.setArg("model_x", Constant(0f))
            o.setArg("model_y", Constant(0f))
            o.setArg("view_scale", Constant(scale))
            o.setArg("view_x", Constant(0f))
            o.setArg("view_y", Constant(0f))
            o.setArg("view_angle", Constant(0f))
            o.setArg("count", count)
            o.setArg("thickness", 6f)
            o.setArg("intensity", Constant(intensity))
            o.setArg("color_scheme", Constant(0f))
            o.setArg("specular", 0f)
            o.setArg("color2", Color.BLACK)
            o.setArg("color3", Color.GRAY)
            o.setArg("gamma", 0f)
            o.setArg("glow", 0f)
            o.setArg("background_mode", Constants.FIXED)
            return o
        }
    }
}
