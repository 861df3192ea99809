/*
 * Feeds a GPU shader that renders a 3D fractal solid with a smaller uniform set than FractalSolid:
 * the model transform and its inverse, an optional third texture, material, fog, background,
 * light, six mode bits and 22 per-level parameters. It has no phase, shadow, glow or shape
 * uniforms. completeProgram does all the work in one pass over the arguments, and the other
 * overrides give the shader file name, the tile size and a program id that every instance shares
 * through the companion's uid. The companion's create supplies a full default argument set, with
 * count 4.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix3f
import android.renderscript.Matrix4f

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
import com.bravotec.util.Log

import java.util.HashMap

import kotlin.jvm.JvmStatic

/**
 * There are no instance fields; each render is driven by the arguments alone.
 */
class FractalSolidSimplified : ImageGeomTransformGL() {
    /** Fills the uniforms and textures of the program with values
     * taken from the arguments.
     * @param program the program to complete
     * @param args arguments dictionary values to use to complete the program
     * @param outWidth the width of the drawing surface
     * @param outHeight the height of the drawing surface
     */
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val modelX = getFloat("model_x", args, 0.0f)
        val modelY = getFloat("model_y", args, 0.0f)
        val rotX = getFloat("rotation_x", args, 0.0f)
        val rotY = getFloat("rotation_y", args, 0.0f)
        val modelScale = getFloat("model_scale", args, 1.0f)
        getFloat("model_angle", args, 0.0f)

        // create model matrix
        val modelArrayMat4f = Matrix4f()
        // The rotations come after the translation call, so the solid turns about its own origin
        // before being moved modelScale units along -Z; a rotation of 1 means 60 degrees, and
        // rotation_y is negated.
        modelArrayMat4f.translate(modelX, modelY, -modelScale)
        modelArrayMat4f.rotate(rotX*60.0f, 0.0f, 1.0f, 0.0f)
        modelArrayMat4f.rotate(-rotY*60.0f, 1.0f, 0.0f, 0.0f)

        // create inverse model matrix
        val inverseModelArrayMat4f = Matrix4f(modelArrayMat4f.array)
        // inverse() overwrites the matrix it is called on, so it works on the second matrix and
        // leaves the model matrix as it was for u_Model3DTransform.
        inverseModelArrayMat4f.inverse()

        // Set transformations
        program.add("u_Model3DTransform", 34, modelArrayMat4f.array)

        if (this.supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, inverseModelArrayMat4f.array)
        }

        val source3 = getBitmap("source3", args, null)
        Log.d(TAG, ">>>>>>>>> REFLET source3 = "+ source3)
        // For example, a 512x1024 bitmap gives an aspect of 0.5 to fit against the output ratio;
        // without source3, a 3x3 matrix of zeros is sent as u_Tex2Transform.
        if (source3 != null) {
            Log.d(TAG, ">>>>>>>>> REFLET set source3")
            val sourceAspect = source3.width.toFloat() / source3.height
            val tex2Transform = ImageTransformGL.getFitTransform(sourceAspect, outWidth/outHeight, 0.0f, 0.0f, 1.0f, 0.0f)
            program.addTexture(2, source3, tex2Transform.array)
        } else {
            program.add("u_Tex2Transform", 33, floatArrayOf(0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f,0.0f))
        }

        val count = getInt("count", args, 5)
        program.add("u_Count", 10, count)
        val thickness = getFloat("thickness", args, 0.0f)
        program.add("u_Thickness", 21, thickness)
        val variability = getFloat("variability", args, 0.0f)
        program.add("u_Variability", 21, variability)
        val random_seed = getFloat("random_seed", args, 0.0f)
        program.add("u_Seed", 21, random_seed)
        val balance = getFloat("balance", args, 0.0f)
        program.add("u_Balance", 21, balance)
        val detail = getFloat("radius", args, 0.0f)
        program.add("u_Detail", 21, detail)
        val fog = getFloat("fog", args, 0.0f)
        val fog2 = fog * fog
        // Example: fog 20 sends 0.01 × 400 = 4.0.
        program.add("u_Fog", 21, 0.01f * fog2)
        val intensity = getFloat("intensity", args, 0.0f)
        program.add("u_Specular", 21, getFloat("specular", args, 0.0f))
        // Example: intensity 50 sends 0, and intensity 25 sends 50.
        program.add("u_Intensity", 21, 100.0f - 2*intensity)
        program.add("u_ColorScheme", 21, getFloat("color_scheme", args, 0.0f))
        program.add("u_Gamma", 21, getFloat("gamma", args, 0.0f))

        program.add("u_BackgroundStyle", 21, getFloat("background_style", args, 0.0f))
        val background_mode = getString("background_mode", args, Constants.DOUBLE_PLANE)
        // Only DOUBLE_PLANE (1) and BOX_MAP (2) have their own codes; every other string sends 0.
        program.add("u_BackgroundMode", 10, if (background_mode == Constants.DOUBLE_PLANE) { 1 } else if (background_mode == Constants.BOX_MAP) { 2 } else { 0 } )
        program.add("u_AmbientColor", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
        program.add("u_SourceColor", 24, colorToFloat4(getInt("color2", args, Color.GRAY)))

        val lightAngleX = getFloat("light_source_angle_x", args, 0.0f)
        val lightAngleY = getFloat("light_source_angle_y", args, 0.0f)
        val lightSource3 = Matrix3f()
        // The radians become degrees (0.4 gives about 22.9 degrees), turning first about Y and
        // then about X.
        lightSource3.rotate(lightAngleY*180.0f/3.1415927f, 0.0f, 1.0f, 0.0f)
        lightSource3.rotate(lightAngleX*180.0f/3.1415927f, 1.0f, 0.0f, 0.0f)
        program.add("u_LightSourceTransform", 33, lightSource3.array)

        // bit mode: the six lowest bits of mode
        var index: Int
        // Six passes write the low bits of mode, least significant first, into mode[0..5]; entries
        // 6 to 10 stay 0. Example: mode 5 gives 1,0,1,0,0,0. A negative mode produces -1 entries,
        // since Kotlin's % keeps the sign.
        var i = getInt("mode", args, 0)
        val mode = IntArray(11)
        index = 0
        do {
            val b = i % 2
            i /= 2
            mode[index ++] = b
        } while (index <= 5)

        // Bits of mode above the sixth are left in i and never sent.
        program.add("u_AddSub", 205, mode)

        // Pseudorandom pair of parameters per level, derived from the seed
        val params = FloatArray(22)
        // Index 0 to 10 gives eleven pairs that fill all 22 floats; the array is sent only on the
        // final pass, once it is complete. First values stay within 0.25 to 0.55 and second values
        // within 0.0 to 0.2, and the seed's effect grows by 1.42× and 1.52× per level.
        index = 0
        var paramsIndex = 0
        do {
            val r0 = 0.3 * random_seed
            val r1 = -0.4605539919293922
            val a  = 1.42
            val c  = 0.4
            var v = (c + 0.15*Math.sin(r0*Math.pow(a, index.toDouble()) + r1)).toFloat()
            params[paramsIndex++] = v

            val r2 = 0.5 * random_seed
            val r5 = 1.52
            val z  = 0.1
            v = (z + 0.1*Math.sin(r2*Math.pow(r5, index.toDouble()))).toFloat()
            params[paramsIndex++] = v

            if (index== 10) {
                program.add("u_Params", 220, params)
            }

        } while (++index <= 10)
    }

    /**
     * With no fields to carry over, the copy is a fresh instance passed to copyChildren.
     */
    override fun copy(): Filter {
        val filter = FractalSolidSimplified()
        copyChildren(filter)
        return filter
    }

    /** Returns the name of the filter.
     * @return filter name
     */
    override fun getName(): String {
        // The name matches the shader file name returned below.
        return "perspective_sponge_simple"
    }

    /** Returns the filename of the shader program.
     */
    override fun getProgramFileName(): String {
        return "perspective_sponge_simple"
    }

    /** Returns the size of each tile evaluation.
     */
    override fun getTileSize(): Int {
        return 512
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    /** Returns the id of the program used by this filter.
     * @param args arguments dictionary that will be used to complete the program
     * @return the unique id of the program
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // The uid is independent of args and is created once, in the companion.
        return FractalSolidSimplified.uid
    }

    companion object {

        /**
         * The tag is Class.toString(), so it starts with "class ".
         */
        val TAG = FractalSolidSimplified::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val res = FractalSolidSimplified()
            res.setArg("source", source)
            res.setArg("background_mode", Constants.DOUBLE_PLANE)
            res.setArg("background_style", 0.0f)
            res.setArg("model_scale", Constant(3.0f))
            res.setArg("rotation_x", Constant(rx))
            res.setArg("rotation_y", Constant(ry))
            res.setArg("rotation_z", Constant(0.0f))
            res.setArg("model_x", Constant(0.0f))
            res.setArg("model_y", Constant(0.0f))
            res.setArg("tex_scale", 1.0f)
            res.setArg("tex_x", Constant(0.0f))
            res.setArg("tex_y", Constant(0.0f))
            res.setArg("view_scale", Constant(scale))
            res.setArg("view_x", Constant(0.0f))
            res.setArg("view_y", Constant(0.0f))
            res.setArg("view_angle", Constant(0.0f))
            res.setArg("intensity", 50.0f)
            res.setArg("count", 4)
            res.setArg("fog", 0.0)
            res.setArg("radius", 0.0)
            res.setArg("thickness", 50.0)
            res.setArg("specular", 20.0)
            res.setArg("variability", 50.0f)
            res.setArg("random_seed", 0.0f)
            res.setArg("balance", 0.0f)
            res.setArg("gamma", 50.0f)
            res.setArg("mode", 0.0f)
            res.setArg("color_scheme", 100.0f)
            res.setArg("color1", Color.rgb(32, 32, 32))
            res.setArg("color2", Color.rgb(223, 223, 223))
            res.setArg("light_source_angle_x", 0.4f)
            res.setArg("light_source_angle_y", 0.4f)
            return res
        }
    }
}
