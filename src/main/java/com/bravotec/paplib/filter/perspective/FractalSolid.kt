/*
 * Feeds a GPU shader that renders a 3D fractal solid, turning the filter's argument dictionary
 * into uniforms and textures. completeProgram reads each argument with a default, derives matrices
 * and packed int and float arrays from some of them, and adds every result to the program in one
 * pass. The other overrides name the shader file, fix the tile size at 512 and report one program
 * id that every instance shares through the companion's uid. The companion's create builds an
 * instance around a source filter, a view rotation and a scale, with a full set of default
 * arguments.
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
import com.bravotec.util.math.interpolateArrays

import java.util.HashMap

import kotlin.jvm.JvmStatic

/**
 * The class has no fields of its own, so everything an instance draws comes from the arguments set
 * on it.
 */
class FractalSolid : ImageGeomTransformGL() {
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
        // Translation is applied before the rotations, so the solid turns about its own origin and
        // is then placed modelScale units along -Z; rotation_x of 1 turns it 60 degrees about Y,
        // and rotation_y of 1 turns it -60 degrees about X.
        modelArrayMat4f.translate(modelX, modelY, -modelScale)
        modelArrayMat4f.rotate(rotX*60.0f, 0.0f, 1.0f, 0.0f);
        modelArrayMat4f.rotate(-rotY*60.0f, 1.0f, 0.0f, 0.0f);

        // create inverse model matrix
        val inverseModelArrayMat4f = Matrix4f(modelArrayMat4f.array)
        // inverse() replaces the matrix it is called on with its inverse, which is why it runs on
        // the second matrix and not on the one sent as u_Model3DTransform.
        inverseModelArrayMat4f.inverse()

        // Set transformations
        program.add("u_Model3DTransform", 34, modelArrayMat4f.array)

        // In this class supplyInverseModelTransform returns true, so the inverse is sent on every
        // call.
        if (this.supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, inverseModelArrayMat4f.array)
        }

        val source3 = getBitmap("source3", args, null)
        Log.d(TAG, ">>>>>>>>> REFLET source3 = "+ source3)
        // For example, a 1024x512 bitmap gives sourceAspect 2.0, which is fitted against the
        // output's width/height ratio; with no third source, u_Tex2Transform is still set, to a
        // 3x3 matrix of zeros.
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
        val phase = getFloat("phase", args, 0.0f)
        program.add("u_Phase", 21, phase)
        // phase is given in radians, the matrix rotation takes degrees
        val fractTransform = Matrix4f()
        // Example: a phase of π/2 becomes a 90 degree turn about the X axis.
        fractTransform.rotate((phase * 180.0 / Math.PI).toFloat(), 1.0f, 0.0f, 0.0f)
        program.add("u_FractTransform", 34, fractTransform.array)
        val shadows = getFloat("shadows", args, 0.0f)
        program.add("u_Shadows", 21, shadows)
        val fog = getFloat("fog", args, 0.0f)
        val fog2 = fog * fog
        // Fog is squared, then scaled: fog 10 sends 1.0 and fog 50 sends 25.0.
        program.add("u_Fog", 21, 0.01f * fog2)
        val intensity = getFloat("intensity", args, 0.0f)
        program.add("u_Specular", 21, getFloat("specular", args, 0.0f))
        // Intensity is inverted and stretched: 0 sends 100, the default 50 from create sends 0,
        // and 100 sends -100.
        program.add("u_Intensity", 21, 100.0f - 2*intensity)
        program.add("u_ColorScheme", 21, getFloat("color_scheme", args, 0.0f))
        program.add("u_Gamma", 21, getFloat("gamma", args, 0.0f))
        val glow = getFloat("glow", args, 0.0f)
        program.add("u_Glow", 21, glow)

        program.add("u_BackgroundStyle", 21, getFloat("background_style", args, 0.0f))
        val background_mode = getString("background_mode", args, Constants.DOUBLE_PLANE)
        // DOUBLE_PLANE maps to 1, BOX_MAP to 2 and any other string to 0; a missing argument falls
        // back to DOUBLE_PLANE and so yields 1.
        program.add("u_BackgroundMode", 10, if (background_mode == Constants.DOUBLE_PLANE) { 1 } else if (background_mode == Constants.BOX_MAP) { 2 } else { 0 } )
        // Each missing color falls back to Color.GRAY; color4 feeds the glow color.
        program.add("u_AmbientColor", 24, colorToFloat4(getInt("color1", args, Color.GRAY)))
        program.add("u_SourceColor", 24, colorToFloat4(getInt("color2", args, Color.GRAY)))
        program.add("u_GlowColor", 24, colorToFloat4(getInt("color4", args, Color.GRAY)))

        val lightAngleX = getFloat("light_source_angle_x", args, 0.0f)
        val lightAngleY = getFloat("light_source_angle_y", args, 0.0f)
        var lightSource3 = Matrix3f()
        // The angles are taken as radians and turned into degrees, so 0.4 from create becomes
        // about 22.9 degrees; the Y rotation is the first call.
        lightSource3.rotate(lightAngleY*180.0f/3.1415927f, 0.0f, 1.0f, 0.0f);
        lightSource3.rotate(lightAngleX*180.0f/3.1415927f, 1.0f, 0.0f, 0.0f);
        program.add("u_LightSourceTransform", 33, lightSource3.array)

        // bit mode: the six lowest bits of mode
        var index: Int
        // The loop runs six times and stores bits lowest first in mode[0..5], leaving mode[6..10]
        // at 0 and i equal to mode/64 for the shapes step. Example: mode 37 gives 1,0,1,0,0,1.
        // Kotlin's % keeps the sign, so a negative mode yields -1 entries.
        var i = getInt("mode", args, 0)
        val mode = IntArray(11)
        index = 0
        do {
            val b = i % 2
            i /= 2
            mode[index ++] = b
        } while (index <= 5)
        program.add("u_AddSub", 205, mode)

        // shapes: the next two bits as one value, then four single bits
        val shapes = IntArray(11)
        // shapes[0] takes bits 6 and 7 as one value from 0 to 3, then shapes[1..4] take bits 8 to
        // 11; slots 5 to 10 stay 0. Example: mode 448 leaves i = 7, giving shapes[0] = 3,
        // shapes[1] = 1 and the rest 0.
        shapes[0] = i % 4
        i /= 4
        index = 7
        do {
            val b = i % 2
            i /= 2
            shapes[index - 6] = b
        } while (++ index < 11)
        program.add("u_Shapes", 205, shapes)

        // Pseudorandom pair of parameters per level, derived from the seed
        val params = FloatArray(22)
        // There are eleven passes (index 0..10), each writing two values, so all 22 slots are
        // filled before the upload on the last pass. The first value stays within 0.25 to 0.55 and
        // the second within 0.0 to 0.2. The seed is multiplied by 1.42^index and 1.52^index, so
        // higher levels swing faster as the seed changes; with seed 0 every second value is
        // exactly 0.1.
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
        } while (++index<=10)

        // keyframes interpolated by the glow amount
        val glowParamsRawValues = arrayOf(
                FloatArray(0),
                floatArrayOf(0f, 1f),
                floatArrayOf(0f, 1f, 0f, 1f),
                floatArrayOf(0f, 0f, 0f, 1f),
                floatArrayOf(),
                floatArrayOf(0.01f),
                floatArrayOf(0.01f, 0f, 0.01f),
                floatArrayOf(0.0f, 0.0f, 0.01f),
                FloatArray(0),
                floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.01f),
                floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.01f, 0.0f, 0.01f),
                floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.01f),
                FloatArray(0),
                floatArrayOf(0.01f, 0f, 0.0025f, 0f, 0.00125f, 0f, 0.000625f, 0f, 0.0003125f)
        )
        // Glow is turned into a fraction, so glow 50 passes 0.5. The requested length of 22
        // matches the size of u_Params, and the result is sent with the same type code.
        val glowParams = interpolateArrays(22,
                glow/100.0f,
                *glowParamsRawValues)
        program.add("u_GlowParams", 220, glowParams)
    }

    /**
     * The new instance carries no fields, so handing it to copyChildren is all the copy needs.
     */
    override fun copy(): Filter {
        val filter = FractalSolid()
        copyChildren(filter)
        return filter
    }

    /** Returns the id of the program used by this filter.
     * @param args arguments dictionary that will be used to complete the program
     * @return the unique id of the program
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // The args are ignored: every instance reports the one uid generated when the companion is
        // initialised.
        return FractalSolid.uid
    }

    /** Returns the name of the filter.
     * @return filter name
     */
    override fun getName(): String {
        // The filter name is the same string as the shader file name.
        return "perspective_sponge_full"
    }

    /** Returns the filename of the shader program.
     */
    override fun getProgramFileName(): String {
        return "perspective_sponge_full"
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

    companion object {

        /**
         * Class.toString() puts "class " before the qualified name, so log lines carry that
         * prefix.
         */
        val TAG = FractalSolid::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val res = FractalSolid()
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
            res.setArg("count", 5)
            res.setArg("fog", 0.0)
            res.setArg("radius", 0.0)
            res.setArg("thickness", 50.0)
            res.setArg("glow", 0.0)
            res.setArg("specular", 20.0)
            res.setArg("variability", 50.0f)
            res.setArg("random_seed", 0.0f)
            res.setArg("balance", 0.0f)
            res.setArg("gamma", 50.0f)
            res.setArg("mode", 0.0f)
            res.setArg("phase", 0.0f)
            res.setArg("color_scheme", 100.0f)
            res.setArg("color1", Color.rgb(32, 32, 32))
            res.setArg("color2", Color.rgb(223, 223, 223))
            res.setArg("color4", Color.argb(64, 10, 200, 255))
            res.setArg("light_source_angle_x", 0.4f)
            res.setArg("light_source_angle_y", 0.4f)
            return res
        }
    }
}
