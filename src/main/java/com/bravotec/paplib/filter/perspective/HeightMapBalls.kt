/*
 * Turns a height-map filter's arguments into shader uniforms for a perspective render of balls.
 * completeProgram reads each argument with a fallback value. It fits up to two extra bitmaps to
 * the output's aspect ratio, builds a model matrix and its inverse from position and rotation, and
 * places a light source at a set distance on a sphere. getProgramUid returns one class-wide id, so
 * every instance shares the program named by getProgramFileName. create presets the arguments for
 * a typical call.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class HeightMapBalls : ImageGeomTransformGL() {

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, defaultIntensity))
        program.add("u_ColorScheme", 21, getFloat("color_scheme", args, 0.0f))

        val source2 = getBitmap("source2", args, null)
        if (source2 != null) {
            // Aspect ratio is width over height, so a 1920x1080 bitmap gives about 1.78, which
            // getFitTransform maps onto outWidth/outHeight.
            val ar1 = source2.width.toFloat() / source2.height.toFloat()
            program.addTexture(1, source2, ImageTransformGL.getFitTransform(ar1, outWidth/outHeight, 0.0f, 0.0f, 1.0f, 0.0f).array)
        } else {
            // With no second bitmap, no texture is added, and the transform uniform gets a
            // nine-element zero matrix in its place.
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }

        val source3 = getBitmap("source3", args, null)
        if (source3 != null) {
            val ar1 = source3.width.toFloat() / source3.height.toFloat()
            program.addTexture(2, source3, ImageTransformGL.getFitTransform(ar1, outWidth/outHeight, 0.0f, 0.0f, 1.0f, 0.0f).array)
        } else {
            program.add("u_Tex2Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }

        val tx = getFloat("model_x", args, 0.0f)
        val ty = getFloat("model_y", args, 0.0f)
        val rx = getFloat("rotation_x", args, 0.0f)
        val ry = getFloat("rotation_y", args, 0.0f)
        val s = getFloat("model_scale", args, 1.0f)
        getFloat("model_angle", args, 0.0f)

        val mxform = Matrix4f()
        // Matrix4f.rotate post-multiplies, so a point is first tilted about X by -ry*60 degrees,
        // then turned about Y by rx*60 degrees, then moved by (tx, ty, -s). For example, rx = 0.5
        // gives 30 degrees, and the default scale of 1 puts the model at z = -1.
        mxform.translate(tx, ty, -s)
        mxform.rotate(rx*60.0f, 0.0f, 1.0f, 0.0f)
        mxform.rotate(-ry*60.0f, 1.0f, 0.0f, 0.0f)

        // inverse() overwrites its own matrix, so it runs on a copy to keep mxform intact; a
        // rotation followed by a translation can always be inverted.
        val invmxform = Matrix4f(mxform.array)
        invmxform.inverse()

        program.add("u_Model3DTransform", 34, mxform.array)
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, invmxform.array)
        }

        program.add("u_Count", 21, getFloat("count", args, 10.0f))
        program.add("u_Shadows", 21, getFloat("shadows", args, 0.0f))

        val ld = getFloat("light_source_distance", args, 10.0f)
        program.add("u_LSDistance", 21, ld)
        val lax = getFloat("light_source_angle_x", args, 0.0f)
        val lay = getFloat("light_source_angle_y", args, 0.0f)

        val lsp = Matrix4f()
        // Light angles are taken as radians and turned into degrees, unlike the 60-degree model
        // scaling. The light starts at (0, 0, ld) and is rotated about X, then Y, so lay = π/2
        // with lax = 0 puts it at (ld, 0, 0).
        lsp.rotate(lay*180.0f/Math.PI.toFloat(), 0.0f, 1.0f, 0.0f)
        lsp.rotate(lax*180.0f/Math.PI.toFloat(), 1.0f, 0.0f, 0.0f)
        lsp.translate(0.0f, 0.0f, ld)
        program.add("u_LightSourceTransform", 34, lsp.array)

        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.WHITE)))
        program.add("u_Color2", 24, colorToFloat4(getInt("color2", args, Color.WHITE)))
        program.add("u_Color3", 24, colorToFloat4(getInt("color3", args, Color.WHITE)))

        // glow is read as an integer defaulting to 1 and sent as the blur uniform.
        program.add("u_Blur", 21, getInt("glow", args, 1))
        program.add("u_Gamma", 21, getFloat("gamma", args, 0.0f))
        program.add("u_Specular", 21, getFloat("specular", args, 0.0f))
        program.add("u_SurfaceSmoothness", 21, getFloat("surface_smoothness", args, 100.0f))
        program.add("u_NormalSmoothing", 21, getFloat("normal_smoothing", args, 0.0f))
    }

    override fun copy(): Filter {
        return HeightMapBalls().apply {
            this@HeightMapBalls.copyChildren(this)
        }
    }

    /**
     * uid is generated once when the class loads, so the result does not depend on args.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "perspective_height_map_balls"
    }

    override fun getProgramFileName(): String {
        return "perspective_height_map_balls"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun getTileSize(): Int {
        return 256
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        internal var uid : Long = GLUtilities.generateUid()
        val TAG = HeightMapBalls::class.java.toString()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float, intensity: Float, count: Float): Filter {
            return HeightMapBalls().apply {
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
                setArg("intensity", Constant(intensity))
                setArg("color_scheme", Constant(0.0f))
                setArg("specular", 0.0f)
                setArg("color2", Color.BLACK)
                setArg("color3", Color.GRAY)
                setArg("gamma", 0.0f)
                setArg("glow", 0.0f)
            }
        }
    }
}
