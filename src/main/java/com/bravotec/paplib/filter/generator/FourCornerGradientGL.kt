/*
 * Configures a gradient blended between four corner colours, drawn by a shader program with no
 * source bitmap. completeProgram adds the four colours and a posterize level as uniforms.
 * Placement comes from the model arguments read by the inherited ImageGeomTransformGL. create
 * takes the four colours and an angle, and fixes position at 0,0, scale at 1 and aspect ratio at
 * 1.
 */
package com.bravotec.paplib.filter.generator

import android.graphics.Color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class FourCornerGradientGL : ImageGeomTransformGL() {

    override fun getName(): String = "four_corner_gradient_gl"

    override fun getProgramFileName(): String = "generator_four_corner_gradient"

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = FourCornerGradientGL()
        copyChildren(ret)
        return ret
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Absent colours fall back to alternating black and white, in the order color1 to color4.
        val c1 = getInt("color1", args, Color.BLACK)
        val c2 = getInt("color2", args, Color.WHITE)
        val c3 = getInt("color3", args, Color.BLACK)
        val c4 = getInt("color4", args, Color.WHITE)
        // The key spelling "posterize_cout" must match the one create stores. When it is absent,
        // the fallback is 256.
        val p = getFloat("posterize_cout", args, 256f)
        program.add("u_Color1", 24, colorToFloat4(c1))
        program.add("u_Color2", 24, colorToFloat4(c2))
        program.add("u_Color3", 24, colorToFloat4(c3))
        program.add("u_Color4", 24, colorToFloat4(c4))
        program.add("u_PosterizeCount", 21, p)
    }

    /**
     * The uid is independent of args. All instances share the value generated once in the
     * companion object.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    companion object {
        internal var uid: Long = GLUtilities.generateUid()
        val TAG: String = FourCornerGradientGL::class.java.toString()

        /**
         * Only the rotation is a parameter. Scale stays at 1 and position at 0,0, and posterize is
         * set to 256, equal to the fallback in completeProgram.
         */
        fun create(color1: Int, color2: Int, color3: Int, color4: Int, angle: Float): Filter {
            val ret = FourCornerGradientGL()
            ret.setArg("color1", color1)
            ret.setArg("color2", color2)
            ret.setArg("color3", color3)
            ret.setArg("color4", color4)
            ret.setArg("model_x", 0f);
            ret.setArg("model_y", 0f);
            ret.setArg("model_scale", 1f);
            ret.setArg("model_angle", angle);
            ret.setArg("aspect_ratio", 1f)
            ret.setArg("posterize_cout", 256f);
            return ret
        }
    }
}
