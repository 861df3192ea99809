/*
 * Sets up a shader-rendered 3D fractal scene over the source image. completeProgram turns the
 * arguments into uniforms: model matrices, an optional texture, lighting and fog values, bit flags
 * decoded from an integer mode, per-level parameters derived from the seed, and glow parameters.
 * The companion's create supplies defaults for every argument it uses. It also shares one program
 * uid across instances.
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

import kotlin.math.pow
import kotlin.math.sin

class SpongeDev : ImageGeomTransformGL() {

    override fun getName() = "perspective_sponge_dev"
    /**
     * Rendering is tiled in 512-pixel blocks.
     */
    override fun getTileSize() = 512

    override fun getProgramFileName() = "perspective_sponge_dev"

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float, outHeight: Float,
                                 evalContext: EvalContext) {
        val modelX = getFloat("model_x", args, 0f)
        val modelY = getFloat("model_y", args, 0f)
        val rotationX = getFloat("rotation_x", args, 0f)
        val rotationY = getFloat("rotation_y", args, 0f)
        val modelScale = getFloat("model_scale", args, 1f)
        val modelAngle = getFloat("model_angle", args, 0f)

        val modelTransform = Matrix4f()
        // Post-multiplied like a model point: rotate about X by -rotation_y*60 degrees, then about
        // Y by rotation_x*60 degrees, then translate to z = -model_scale.
        modelTransform.translate(modelX, modelY, -modelScale)
        modelTransform.rotate(rotationX * 60, 0f, 1f, 0f)
        modelTransform.rotate(-rotationY * 60, 1f, 0f, 0f)
        val inverseModelTransform = Matrix4f(modelTransform.array)
        inverseModelTransform.inverse()

        // uniform type codes: 10 int, 21 float, 24 vec4, 33 mat3, 34 mat4, 205 int array, 220 vec2 array
        program.add("u_Model3DTransform", 34, modelTransform.array)

        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, inverseModelTransform.array)
        }

        val source3 = getBitmap("source3", args, null)

        Log.d(TAG, ">>>>>>>>> REFLET source3 = $source3")

        when (source3) {
            // Without source3, an all-zero 3x3 matrix is sent and no texture is added on unit 2.
            null -> program.add("u_Tex2Transform", 33, floatArrayOf(0f,0f,0f,0f,0f,0f,0f,0f,0f))
            else -> {
                Log.d(TAG, ">>>>>>>>> REFLET set source3")
                // The aspect ratios let getFitTransform fit source3 into the output. For example,
                // a 1024x512 texture gives 2 against a square output's 1.
                val srcRatio = source3.width.toFloat() / source3.height
                val dstRatio = outWidth / outHeight
                val tx = ImageTransformGL.getFitTransform(srcRatio, dstRatio, 0f, 0f, 1f, 0f)
                program.addTexture(2, source3, tx.array)
            }
        }

        // filter params

        val count = getInt("count", args, 5)
        program.add("u_Count", 10, count)

        val thickness = getFloat("thickness", args, 0f)
        program.add("u_Thickness", 21, thickness)

        val variability = getFloat("variability", args, 0f)
        program.add("u_Variability", 21, variability)

        val seed = getFloat("random_seed", args, 0f)
        program.add("u_Seed", 21, seed)

        val balance = getFloat("balance", args, 0f)
        program.add("u_Balance", 21, balance)

        // The radius argument is sent to the shader as u_Detail.
        val detail = getFloat("radius", args, 0f)
        program.add("u_Detail", 21, detail)

        val stage = getFloat("phase", args, 0f)
        program.add("u_Phase", 21, stage)

        val fractIn = Matrix4f()
        // Phase is treated as radians and turned into degrees for a rotation about X. For example,
        // phase π/2 gives a 90-degree rotation.
        fractIn.rotate((180.0 * stage / Math.PI).toFloat(), 1.0f, 0f, 0f)
        program.add("u_FractTransform", 34, fractIn.array)

        program.add("u_Shadows", 21, getFloat("shadows", args, 0f))

        val fog = getFloat("fog", args, 0f)
        // Fog is squared and scaled: 10 gives 1, 50 gives 25.
        program.add("u_Fog", 21, fog * fog * 0.01f)
        program.add("u_Specular", 21, getFloat("specular", args, 0f))

        // Maps intensity 0..100 to 100..-100. The default 50 gives 0.
        program.add("u_Intensity", 21, 100f - 2f * getFloat("intensity", args, 0f))

        program.add("u_ColorScheme", 21, getFloat("color_scheme", args, 0f))

        program.add("u_Gamma", 21, getFloat("gamma", args, 0f))

        val glow = getFloat("glow", args, 0f)
        program.add("u_Glow", 21, glow)

        program.add("u_BackgroundStyle", 21, getFloat("background_style", args, 0f))

        run {
            val backgroundStyle = getString("background_mode", args, Constants.DOUBLE_PLANE)
            program.add("u_BackgroundMode", 10, when (backgroundStyle) {
                Constants.DOUBLE_PLANE -> 1
                Constants.BOX_MAP -> 2
                else -> 0
            })
        }

        val ambientColor = getInt("color1", args, Color.GRAY)
        program.add("u_AmbientColor", 24, colorToFloat4(ambientColor))

        val sourceColor = getInt("color2", args, Color.GRAY)
        program.add("u_SourceColor", 24, colorToFloat4(sourceColor))

        val glowColor = getInt("color4", args, Color.GRAY)
        program.add("u_GlowColor", 24, colorToFloat4(glowColor))

        val lightSourceAngleX = getFloat("light_source_angle_x", args, 0f)
        val lightSourceAngleY = getFloat("light_source_angle_y", args, 0f)
        val t = Matrix3f()
        // Light angles are radians turned into degrees. The create default 0.4 gives ≈22.9
        // degrees. Post-multiplication applies the X turn to vectors before the Y turn.
        t.rotate(lightSourceAngleY * 180f / Math.PI.toFloat(), 0f, 1f, 0f)
        t.rotate(lightSourceAngleX * 180f / Math.PI.toFloat(), 1f, 0f, 0f)
        program.add("u_LightSourceTransform", 33, t.array)

        var mode = getInt("mode", args, 0)
        // The low six bits of mode fill bits[0..5], least significant first. Entries 6..10 stay 0.
        // For example, mode 197 (binary 11000101) gives 1,0,1,0,0,0 and leaves 3.
        val bits = IntArray(11)
        for (i in 0..5) {
            bits[i] = mode.rem(2)
            mode /= 2
        }
        program.add("u_AddSub", 205, bits)

        // The remaining value gives a 2-bit shape code in shapes[0], then four single bits in
        // shapes[1..4]. Entries 5..10 stay 0. Continuing the example, 3 gives shapes[0]=3 and
        // zeros after it.
        val shapes = IntArray(11)
        shapes[0] = mode.rem(4)
        mode /= 4
        for (i in 7..10) {
            shapes[i - 6] = mode.rem(2)
            mode /= 2
        }
        program.add("u_Shapes", 205, shapes)

        // Eleven vec2 pairs. The first entry stays in [0.25,0.55] and the second in [0,0.2]. The
        // rates 1.42^i and 1.52^i make higher indices change faster as seed changes. With seed 0,
        // every second entry is 0.1 and every first entry is the same value.
        val params = FloatArray(2 * 11)
        for (i in 0..10) {
            params[2 * i + 0] = (0.4 + 0.15 * sin(0.3 * seed * 1.42.pow(i.toDouble()) - 0.4605539919293922)).toFloat()
            params[2 * i + 1] = (0.1 + 0.1 * sin(0.5 * seed * 1.52.pow(i.toDouble()))).toFloat()
        }
        program.add("u_Params", 220, params)

        // Glow 0..100 is scaled to 0..1 and handed to interpolateArrays together with the size 22,
        // the length of u_Params, and the listed arrays.
        program.add("u_GlowParams", 220, interpolateArrays(
                22, glow / 100f,
                floatArrayOf(),
                floatArrayOf(0f, 1f),
                floatArrayOf(0f, 1f, 0f, 1f),
                floatArrayOf(0f, 0f, 0f, 1f),
                floatArrayOf(),
                floatArrayOf(0.01f),
                floatArrayOf(0.01f, 0f, 0.01f),
                floatArrayOf(0f, 0f, 0.01f),
                floatArrayOf(),
                floatArrayOf(0f, 0f, 0f, 0f, 0.01f),
                floatArrayOf(0f, 0f, 0f, 0f, 0.01f, 0f, 0.01f),
                floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0.01f),
                floatArrayOf(),
                floatArrayOf(0.01f, 0f, 0.0025f, 0f, 0.00125f, 0f, 0.000625f, 0f, 0.0003125f)
        ))
    }


    /**
     * One class-wide uid for every argument set.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return Companion.uid
    }

    override fun copy(): Filter {
        val r = SpongeDev()
        copyChildren(r)
        return r
    }

    companion object {
        val TAG = SpongeDev::class.java.toString()
        /**
         * Generated once when the companion is initialised and shared by all SpongeDev instances.
         */
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val S = SpongeDev()
            S.setArg("source", source)
            S.setArg("background_mode", Constants.DOUBLE_PLANE)
            S.setArg("background_style", 0f)
            S.setArg("model_scale", Constant(3f))
            S.setArg("rotation_x", Constant(rx))
            S.setArg("rotation_y", Constant(ry))
            S.setArg("rotation_z", Constant(0f))
            S.setArg("model_x", Constant(0f))
            S.setArg("model_y", Constant(0f))
            S.setArg("tex_scale", 1f)
            S.setArg("tex_x", Constant(0f))
            S.setArg("tex_y", Constant(0f))
            S.setArg("view_scale", Constant(scale))
            S.setArg("view_x", Constant(0f))
            S.setArg("view_y", Constant(0f))
            S.setArg("view_angle", Constant(0f))

            S.setArg("intensity", 50f)
            S.setArg("count", 6)
            S.setArg("shadows", 85.0)
            S.setArg("fog", 0.0)
            S.setArg("radius", 0.0)
            S.setArg("thickness", 50.0)
            S.setArg("glow", 0.0)
            S.setArg("specular", 20.0)
            S.setArg("variability", 50f)
            S.setArg("random_seed", 0f)
            S.setArg("balance", 100f)
            S.setArg("gamma", 50f)
            S.setArg("mode", 0f)
            S.setArg("phase", 0f)

            S.setArg("color_scheme", 100f)
            S.setArg("color1", Color.rgb(32,32,32))
            S.setArg("color2", Color.rgb(223,223,223))
            S.setArg("color4", Color.argb(64,10,200,255))

            S.setArg("light_source_angle_x", 0.4f)
            S.setArg("light_source_angle_y", 0.4f)

            return S
        }
    }


}
