/*
 * Configures a generator that draws circular streaks in two colours from a shader program, with no
 * source bitmap. completeProgram reads count, colours, regularity, posterize, colour and radius
 * settings from args, reshapes regularity, and adds all of them as uniforms for the inherited GL
 * pipeline. create supplies a full argument set whose defaults differ from the fallbacks used when
 * a key is absent.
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

class CircleStreaksGL : ImageGeomTransformGL() {

    override fun getName(): String = "circle_streaks_gl"

    override fun getProgramFileName(): String = "generator_circle_streaks"

    override fun isIntensityBlendable(): Boolean = true

    override fun copy(): Filter {
        val ret = CircleStreaksGL()
        copyChildren(ret)
        return ret
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val c1 = getInt("color1", args, Color.BLACK)
        val c2 = getInt("color2", args, Color.WHITE)
        // A missing count falls back to 1.
        val count = getInt("count", args, 1)
        // Regularity is inverted into variability. Create's regularity of 50 gives 50, and an
        // absent key (fallback 0) gives 100.
        val vars = 100f - getFloat("regularity", args, 0f)
        // The key must be spelled "posterize_cout" exactly as create stores it. Otherwise the 256
        // fallback applies.
        val p = getFloat("posterize_cout", args, 256f)
        program.add("u_Count", 10, count)
        program.add("u_Color1", 24, colorToFloat4(c1))
        program.add("u_Color2", 24, colorToFloat4(c2))
        program.add("u_Variability", 21, vars)
        program.add("u_PosterizeCount", 21, p)
        program.add("u_ColorVariability", 21, getFloat("color_variability", args, 0f))
        program.add("u_Radius", 21, getFloat("radius", args, 30f))
        program.add("u_RadiusVariability", 21, getFloat("radius_variability", args, 0f))
    }

    /**
     * Args are not consulted. All instances share the uid that is generated once in the companion
     * object.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun requiresSourceBitmap(): Boolean {
        return false
    }

    companion object {
        internal var uid: Long = GLUtilities.generateUid()
        val TAG: String = CircleStreaksGL::class.java.toString()

        /**
         * These defaults are not the completeProgram fallbacks. For example, color_variability is
         * 80 here but 0 when absent, and regularity is 50 here but 0 when absent.
         */
        fun create(color1: Int, color2: Int, scale: Float, count: Int): Filter {
            val ret = CircleStreaksGL()
            ret.setArg("color1", color1)
            ret.setArg("color2", color2)
            ret.setArg("model_x", 0f);
            ret.setArg("model_y", 0f);
            ret.setArg("model_scale", scale);
            ret.setArg("model_angle", 0f);
            ret.setArg("aspect_ratio", 1f)
            ret.setArg("count", count)
            // Stored as regularity, so completeProgram hands the shader a variability of 100 - 50
            // = 50.
            ret.setArg("regularity", 50f);
            ret.setArg("posterize_cout", 256f);
            ret.setArg("color_variability", 80f);
            ret.setArg("radius", 30f);
            ret.setArg("radius_variability", 0f);
            return ret
        }
    }
}
