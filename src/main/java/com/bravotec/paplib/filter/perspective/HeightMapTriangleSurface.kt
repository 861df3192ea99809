/*
 * Configures the shader program for a triangle-surface height-map render with lighting, colors and
 * a background mode. completeProgram binds up to two optional extra bitmaps as texture units 1 and
 * 2. It builds a model matrix with its inverse, plus a light-source matrix, from rotation
 * arguments. It then uploads scalar, color and mode uniforms, each with a fixed default when
 * absent. The class returns true from supplyInverseViewTransform, reports a tile size of 256, and
 * shares one program id across instances. The static create presets a FIXED background, black and
 * gray secondary colors, and a caller-chosen count.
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

class HeightMapTriangleSurface : ImageGeomTransformGL() {
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, defaultIntensity))
        program.add("u_ColorScheme", 21, Filter.getFloat("color_scheme", args, 0.0f))
        // source2 and source3 are handled the same way. A present bitmap gets a transform fitting
        // its aspect ratio to the output's: a 640x480 bitmap (ratio about 1.33) on a 1920x1080
        // output (ratio about 1.78) passes those two ratios to getFitTransform.
        val bg = Filter.getBitmap("source2", args, null)
        if (bg != null) {
            val mat = ImageTransformGL.getFitTransform(bg.width.toFloat() / bg.height, outWidth / outHeight, 0f, 0f, 1f, 0f).array
            program.addTexture(1, bg, mat)
        } else {
            // A missing source2 still sets u_Tex1Transform, to nine zeros, so the uniform is given
            // a value either way.
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }
        // source3 goes to texture unit 2 and is independent of source2, so either one may be
        // present without the other.
        val bg2 = Filter.getBitmap("source3", args, null)
        if (bg2 != null) {
            val mat = ImageTransformGL.getFitTransform(bg2.width.toFloat() / bg2.height, outWidth / outHeight, 0f, 0f, 1f, 0f).array
            program.addTexture(2, bg2, mat)
        } else {
            // A missing source3 sets u_Tex2Transform to nine zeros, mirroring the source2 branch.
            program.add("u_Tex2Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }

        val modelX = Filter.getFloat("model_x", args, 0f)
        val modelY = Filter.getFloat("model_y", args, 0f)
        val modelAngleX = Filter.getFloat("rotation_x", args, 0f)
        val modelAngleY = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        val modelAngle = Filter.getFloat("model_angle", args, 0f)
        val matrix = Matrix4f()
        // Composition order is translation, then Y rotation, then X rotation, because each
        // Matrix4f call multiplies onto the current matrix. The default model_scale 1 puts the
        // model at z = -1.
        matrix.translate(modelX, modelY, -modelScale)
        // rotation_x turns about Y and rotation_y about X, at 60 degrees per unit: rotation_x 1
        // gives 60 degrees and rotation_y 1 gives -60 degrees.
        matrix.rotate(60f * modelAngleX, 0f, 1f, 0f)
        matrix.rotate(-60f * modelAngleY, 1f, 0f, 0f)

        // The inverse comes from a second Matrix4f built from matrix's values, so the forward
        // matrix uploaded next is left unchanged.
        val inv = Matrix4f(matrix.array)
        inv.inverse()

        program.add("u_Model3DTransform", 34, matrix.array)
        if(supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, inv.array)
        }
        // count defaults to 10 when absent; create always sets it from its count parameter.
        program.add("u_Count", 21, Filter.getFloat("count", args, 10f))
        program.add("u_Shadows", 21, Filter.getFloat("shadows", args, 0f))
        // The light distance defaults to 10. It is uploaded directly and also used as the
        // translation after the light rotations.
        val lsDistance = Filter.getFloat("light_source_distance", args, 10f)
        program.add("u_LSDistance", 21, lsDistance)
        val angleX = Filter.getFloat("light_source_angle_x", args, 0f)
        val angleY = Filter.getFloat("light_source_angle_y", args, 0f)
        // light angles are in radians, Matrix4f.rotate expects degrees
        val lsmatrix = Matrix4f()
        // An angle of 0.5 rad becomes about 28.6 degrees. Unlike the model matrix, the y angle
        // turns about Y and the x angle turns about X.
        lsmatrix.rotate(angleY * 180 / Math.PI.toFloat(), 0f, 1f, 0f)
        lsmatrix.rotate(angleX * 180 / Math.PI.toFloat(), 1f, 0f, 0f)
        // Translating last places the light lsDistance units along the z axis after both
        // rotations.
        lsmatrix.translate(0f, 0f, lsDistance)
        program.add("u_LightSourceTransform", 34, lsmatrix.array)
        // Each color falls back to white when absent. create sets color2 to black and color3 to
        // gray, so color1 stays white unless set elsewhere.
        program.add("u_Color1", 24, colorToFloat4(Filter.getInt("color1", args, Color.WHITE)))
        program.add("u_Color2", 24, colorToFloat4(Filter.getInt("color2", args, Color.WHITE)))
        program.add("u_Color3", 24, colorToFloat4(Filter.getInt("color3", args, Color.WHITE)))
        program.add("u_Glow", 21, Filter.getFloat("glow", args, 0f))
        // thickness defaults to 10 here, but create presets it to 6.
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 10f))
        program.add("u_Gamma", 21, Filter.getFloat("gamma", args, 0f))
        program.add("u_Specular", 21, Filter.getFloat("specular", args, 0f))
        // surface_smoothness defaults to 100, while normal_smoothing and reflectivity default to
        // 0.
        program.add("u_SurfaceSmoothness", 21, Filter.getFloat("surface_smoothness", args, 100f))
        program.add("u_NormalSmoothing", 21, Filter.getFloat("normal_smoothing", args, 0f))
        program.add("u_Reflectivity", 21, Filter.getFloat("reflectivity", args, 0f))
        // The mode string maps to an integer: DOUBLE_PLANE gives 1, BOX_MAP 2, FIXED 3, and any
        // other string 0. An absent argument falls back to DOUBLE_PLANE and gives 1, while create
        // presets FIXED and gives 3.
        val back = Filter.getString("background_mode", args, Constants.DOUBLE_PLANE)
        program.add("u_BackgroundMode", 10,
                when(back) {
                    Constants.DOUBLE_PLANE -> 1
                    Constants.BOX_MAP -> 2
                    Constants.FIXED -> 3
                    else -> 0
                })
    }

    /**
     * Having no fields of its own, the class copies itself by creating a new instance and passing
     * it to copyChildren.
     */
    override fun copy(): Filter {
        val clone = HeightMapTriangleSurface()
        copyChildren(clone)
        return clone
    }

    /**
     * Returns the companion uid for any args, so all instances share one program id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "perspective_height_map_triangle_surface"
    }

    override fun getProgramFileName(): String {
        return "perspective_height_map_triangle_surface_with_frame"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    /**
     * Only this class among the three overrides supplyInverseViewTransform, returning true.
     */
    override fun supplyInverseViewTransform(): Boolean {
        return true
    }

    override fun getTileSize(): Int {
        return 256
    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        val TAG = HeightMapTriangleSurface::class.java.toString()
        /**
         * Only rx, ry, scale, intensity and count come from the caller. scale goes to view_scale
         * while model_scale stays 1. Thickness is 6, specular, gamma and glow are 0, and the
         * background mode is FIXED.
         */
        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float, count: Float): Filter {
            val filter = HeightMapTriangleSurface()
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
            filter.setArg("count", count)
            filter.setArg("thickness", 6f)
            filter.setArg("intensity", Constant(intensity))
            filter.setArg("color_scheme", Constant(0f))
            filter.setArg("specular", 0f)
            filter.setArg("color2", Color.BLACK)
            filter.setArg("color3", Color.GRAY)
            filter.setArg("gamma", 0f)
            filter.setArg("glow", 0f)
            filter.setArg("background_mode", Constants.FIXED)
            return filter
        }
    }
}
