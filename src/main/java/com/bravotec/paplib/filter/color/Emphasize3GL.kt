/*
 * Passes three target colors, plus intensity, saturation, tolerance and hardness, to the
 * color_emphasize3 shader as per-pixel uniforms. create fixes hardness and tolerance and supplies
 * the three colors. completeProgram reads all args back each time it runs, with a default for any
 * that are absent. One uid from the companion serves every instance.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.HSLColor

import java.util.HashMap

/**
 * Given 3 colors this emphasizes them.
 */
class Emphasize3GL : ImagePerPixelTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getProgramFileName(): String {
        return "color_emphasize3"
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Saturation", 21, getFloat("saturation", args, 0f))
        program.add("u_Tolerance", 21, getFloat("tolerance", args, 0f))
        // The hardness arg is sent under the uniform name u_Separation, so the arg name and the
        // uniform name differ.
        program.add("u_Separation", 21, getFloat("hardness", args, 0f))

        // Fallback for colors that are not set: the hue at full saturation, otherwise gray
        val defaultColor = if (args.containsKey("hue"))
            HSLColor.toRGB(getFloat("hue", args, 0f), 100f, 50f)
        else
            Color.GRAY

        // Each slot falls back on its own to the same default, so when only a hue is set, all
        // three uniforms carry the same color.
        program.add("u_Color1", 24, getInt("color1", args, defaultColor).colorToFloat4())
        program.add("u_Color2", 24, getInt("color2", args, defaultColor).colorToFloat4())
        program.add("u_Color3", 24, getInt("color3", args, defaultColor).colorToFloat4())
    }

    override fun copy(): Filter {
        val filter = Emphasize3GL()
        copyChildren(filter)
        return filter
    }

    override fun getName(): String {
        return "emphasize3_gl"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = Emphasize3GL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, saturation: Float, color1: Int, color2: Int, color3: Int): Filter {
            val result = Emphasize3GL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            result.setArg("saturation", saturation)
            result.setArg("hardness", 10f)
            result.setArg("tolerance", 60f)
            result.setArg("color1", color1)
            result.setArg("color2", color2)
            result.setArg("color3", color3)
            return result
        }
    }
}
