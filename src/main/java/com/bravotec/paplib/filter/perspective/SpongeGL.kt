/*
 * Feeds the perspective_sponge shader: completeProgram turns the node's args into uniforms, namely
 * a model matrix and its inverse, shading and color settings, a background mode code, a light
 * rotation and two bit arrays unpacked from mode. Every instance reports one shared companion uid,
 * and create builds a node with fixed defaults around a given rotation and view scale.
 */
package com.bravotec.paplib.filter.perspective

import android.graphics.Color
import android.renderscript.Matrix3f
import android.renderscript.Matrix4f

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.constants.Constants
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

/**
 * Sponge is a rather complicated filter with a single node.
 */
class SpongeGL : ImageGeomTransformGL() {
    /**
     * Each add call passes a uniform name, a numeric type code and the value.
     */
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        val modelX = Filter.getFloat("model_x", args, 0f)
        val modelY = Filter.getFloat("model_y", args, 0f)

        val rx = Filter.getFloat("rotation_x", args, 0f)
        val ry = Filter.getFloat("rotation_y", args, 0f)
        val modelScale = Filter.getFloat("model_scale", args, 1f)
        Filter.getFloat("model_angle", args, 0f)
        val modelMatrix = Matrix4f()
        modelMatrix.translate(modelX, modelY, -modelScale)
        // Matrix4f post-multiplies, so a model point is rotated about X, then about Y, then
        // translated, with model_scale 1 placing it one unit along -Z. Rotations are scaled by 60
        // into degrees, so rotation_x 0.5 gives 30 degrees about Y.
        modelMatrix.rotate(rx * 60f, 0f, 1f, 0f)
        modelMatrix.rotate(-ry * 60f, 1f, 0f, 0f)
        // Built from modelMatrix's values so that inverse() changes only this copy.
        val modelMatrixInverse = Matrix4f(modelMatrix.array)
        modelMatrixInverse.inverse()

        program.add("u_Model3DTransform", 34, modelMatrix.array)
        if (supplyInverseModelTransform()) {
            program.add("u_InverseModel3DTransform", 34, modelMatrixInverse.array)
        }

        // Sponge extra parameters are all here
        program.add("u_Count", 10, Filter.getInt("count", args, 5))
        program.add("u_Variability", 21, Filter.getFloat("variability", args, 0f))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))
        program.add("u_Shadows", 21, Filter.getFloat("shadows", args, 0f))
        program.add("u_Specular", 21, Filter.getFloat("specular", args, 0f))
        // Intensity is doubled and flipped: 0 gives 100, 25 gives 50, and create's 50 gives 0.
        program.add("u_Intensity", 21, 100.0f - Filter.getFloat("intensity", args, 0f) * 2.0f)
        program.add("u_ColorScheme", 21, Filter.getFloat("color_scheme", args, 0f))
        program.add("u_BackgroundStyle", 21, Filter.getFloat("background_style", args, 0f))

        val bgMode = Filter.getString("background_mode", args, Constants.DOUBLE_PLANE)
        // DOUBLE_PLANE, which is also the default, gives 1; BOX_MAP gives 2; any other string
        // gives 0.
        val bgModeInt = if (bgMode == Constants.DOUBLE_PLANE) 1 else {
            if (bgMode == Constants.BOX_MAP) 2 else 0
        }
        program.add("u_BackgroundMode", 10, bgModeInt)
        program.add("u_ObjectColor", 24, colorToFloat4(Filter.getInt("color3", args,  Color.GRAY)))
        program.add("u_GlowColor", 24, colorToFloat4(Filter.getInt("color4", args, Color.GRAY)))
        program.add("u_BkgColor", 24, colorToFloat4(Filter.getInt("color5", args, Color.GRAY)))

        // Light source angles are given in radians
        val lightXRad = Filter.getFloat("light_source_angle_x", args, 0f)
        val lightYRad = Filter.getFloat("light_source_angle_y", args, 0f)
        val lightSourceTransform = Matrix3f()
        // Matrix3f.rotate takes degrees, so each radian value is converted first, and create's 0.4
        // rad becomes about 22.9 degrees.
        lightSourceTransform.rotate(lightYRad * 180f / Math.PI.toFloat(), 0f, 1f, 0f)  // a rotation about the y axis
        lightSourceTransform.rotate(lightXRad * 180f / Math.PI.toFloat(), 1f, 0f, 0f)
        program.add("u_LightSourceTransform", 33, lightSourceTransform.array)

        // The mode packs 5 add/sub bits followed by 5 shape bits
        var modeBits = Filter.getInt("mode", args, 0)
        // IntArray fills indices in order and the lambda consumes modeBits, so addSub must be
        // built before shapes: it takes the five lowest bits, least significant first. For mode 37
        // (binary 100101), addSub starts 1,0,1,0,0 and shapes starts 1,0,0,0,0, and indices 5 to
        // 10 stay 0 in both.
        val addSub = IntArray(11, { i ->
            if (i < 5) {
                val value = modeBits % 2
                modeBits /= 2
                value
            } else 0
        })
        program.add("u_AddSub", 205, addSub)

        val shapes = IntArray(11, { i ->
            if (i < 5) {
                val value = modeBits % 2
                modeBits /= 2
                value
            } else 0
        })
        program.add("u_Shapes", 205, shapes)
    }

    override fun copy(): Filter {
        val gl = SpongeGL()
        copyChildren(gl)

        return gl
    }

    /**
     * The same uid is returned whatever args hold.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String {
        return "perspective_sponge"
    }

    override fun getProgramFileName(): String {
        return "perspective_sponge"
    }

    override fun isIntensityBlendable(): Boolean = true

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {
        val TAG = SpongeGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, rx: Float, ry: Float, scale: Float): Filter {
            val f = SpongeGL()
            f.setArg("source", source)
            f.setArg("background_mode", Constants.DOUBLE_PLANE)
            f.setArg("background_style", 0f)
            f.setArg("model_scale", Constant(1.0f))
            f.setArg("rotation_x", Constant(rx))
            f.setArg("rotation_y", Constant(ry))
            f.setArg("rotation_z", Constant(0f))
            f.setArg("model_x", Constant(0f))
            f.setArg("model_y", Constant(0f))
            f.setArg("view_scale", Constant(scale))
            f.setArg("view_x", Constant(0f))
            f.setArg("view_y", Constant(0f))
            f.setArg("view_angle", Constant(0f))
            f.setArg("count", 1)
            f.setArg("intensity", 50f)
            f.setArg("count", 5)
            f.setArg("shadows", 85.0)
            f.setArg("specular", 20.0)
            f.setArg("variability", 0f)
            f.setArg("random_seed", 0f)
            f.setArg("mode", 0f)
            f.setArg("color_scheme", 100f)
            f.setArg("color3", Color.GRAY)
            f.setArg("color4", Color.BLACK)
            f.setArg("color5", Color.GRAY)
            f.setArg("light_source_angle_x", 0.4f)
            f.setArg("light_source_angle_y", 0.4f)
            return f
        }
    }
}
