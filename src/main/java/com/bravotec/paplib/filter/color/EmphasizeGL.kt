/*
 * Emphasizes one color through a per-pixel GPU shader, passing intensity, saturation, tolerance
 * and the chosen color to color_emphasize. The two factories differ only in whether they store
 * color1 or hue, and both set tolerance to 60. completeProgram reads the args back on each run.
 * One program uid is shared by all instances.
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

class EmphasizeGL : ImagePerPixelTransformGL() {
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getProgramFileName(): String {
        return "color_emphasize"
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Intensity, saturation and tolerance fall back to 0. An instance built without a factory
        // therefore gets tolerance 0 rather than the 60 the factories set.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Saturation", 21, getFloat("saturation", args, 0f))
        // Unlike Emphasize3GL, this shader gets no hardness value and no u_Separation uniform.
        program.add("u_Tolerance", 21, getFloat("tolerance", args, 0f))
        // Falls back to a full-saturation hue, then to gray, when no explicit color is set
        val color = getInt("color", args, getInt("color1", args, if (args.containsKey("hue"))
            HSLColor.toRGB(getFloat("hue", args, 0f), 100f, 50f)
        else
            Color.GRAY))
        // "color" overrides "color1", which overrides "hue". With none of them set, opaque gray
        // is used.
        program.add("u_Color", 24, color.colorToFloat4())
    }

    override fun copy(): Filter {
        val filter = EmphasizeGL()
        copyChildren(filter)
        return filter
    }

    override fun getName(): String {
        return "emphasize_gl"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = EmphasizeGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, saturation: Float, color: Int): Filter {
            val result = EmphasizeGL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            result.setArg("saturation", saturation)
            result.setArg("tolerance", 60f)
            result.setArg("color1", color)
            return result
        }

        @JvmStatic
        fun createWithHue(source: Filter?, intensity: Float, saturation: Float, hue: Float): Filter {
            val result = EmphasizeGL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            result.setArg("saturation", saturation)
            result.setArg("tolerance", 60f)
            result.setArg("hue", hue)
            return result
        }
    }
}
