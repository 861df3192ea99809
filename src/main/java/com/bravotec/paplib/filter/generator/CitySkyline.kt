/*
 * Configures a procedural city skyline drawn by a shader from four colours, with no source bitmap.
 * completeProgram scales height and blur into shader units, and derives light and column densities
 * from the random seed through fixed sine curves. It adds all of them as uniforms for the
 * inherited GL pipeline. create supplies preset colours plus both view and model placement, so the
 * skyline is scaled, rotated and shifted by default.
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

import kotlin.math.max
import kotlin.math.sin

class CitySkyline : ImageGeomTransformGL() {

    override fun getName(): String = "generator_city_skyline"

    override fun getProgramFileName(): String = "generator_city_skyline"

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = CitySkyline()
        copyChildren(ret)
        return ret
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Color1", 24, colorToFloat4(getInt("color1", args, Color.BLACK)))
        program.add("u_Color2", 24, colorToFloat4(getInt("color2", args, Color.WHITE)))
        program.add("u_Color3", 24, colorToFloat4(getInt("color3", args, Color.BLACK)))
        program.add("u_Color4", 24, colorToFloat4(getInt("color4", args, Color.WHITE)))
        // Height is a percentage scaled to a fraction: 50 becomes 0.5.
        program.add("u_Height", 21, .01 * getFloat("height", args, 50f))
        program.add("u_Count", 21, getInt("count", args, 4))
        val seed = getFloat("random_seed", args, 0f)
        program.add("u_Seed", 21, seed)
        program.add("u_Reflectivity", 21, getFloat("reflectivity", args, 0f))
        // Blur is floored at 0.01 before scaling. Blur 0 gives 0.00002 and blur 10 gives 0.02, so
        // the uniform never reaches zero.
        program.add("u_Blur", 21, 0.002f * max(0.01f, getFloat("blur", args, 0f)))
        // Light and column densities vary with the random seed
        val rand = .6 * sin(.3 * (seed - 12.0)) + .4
        program.add("u_Lights", 21, max(0f, rand.toFloat()).let { it * it })
        // The value ranges from -0.6 to 1.0 before clamping and squaring. For seed 0,
        // 0.8*sin(-8.4)+0.2 is about -0.48, so u_Columns becomes 0.
        val columns = .8 * sin((seed - 12.0) * 0.7) + .2
        program.add("u_Columns", 21, max(0f, columns.toFloat()).let { it * it })
    }

    /**
     * Args are ignored, and every CitySkyline shares the one companion uid.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    companion object {
        internal var uid: Long = GLUtilities.generateUid()
        val TAG: String = CitySkyline::class.java.toString()

        /**
         * The view is turned by PI and scaled by 0.5, and the model is shifted to y 1. The colours
         * are preset, with the same colour used for color2 and color3.
         */
        fun create(count: Int, scale: Float): Filter {
            val ret = CitySkyline()
            ret.setArg("color1", Color.argb(255, 255, 128, 50))
            ret.setArg("color2", Color.argb(255, 10, 25, 32))
            ret.setArg("color3", Color.argb(255, 10, 25, 32))
            ret.setArg("color4", Color.argb(255, 128, 170, 220))
            ret.setArg("view_x", 0f);
            ret.setArg("view_y", 0f);
            ret.setArg("view_scale", 0.5f);
            ret.setArg("view_angle", Math.PI.toFloat());
            ret.setArg("model_x", 0f);
            ret.setArg("model_y", 1f);
            ret.setArg("model_scale", scale);
            ret.setArg("model_angle", 0f);
            ret.setArg("aspect_ratio", 1f)
            ret.setArg("height", 50f)
            ret.setArg("random_seed", 0f)
            ret.setArg("blur", 0f)
            ret.setArg("reflectivity", 30f)
            ret.setArg("count", count)
            return ret
        }
    }
}
