/*
 * Builds a per-pixel GPU colorize filter. The factories store intensity, saturation and either a
 * color or a hue as named args. completeProgram later reads those args back and passes them as
 * uniforms to the shader program named color_colorize. All instances share one uid from the
 * companion, so the program id never depends on args.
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

class ColorizeGL : ImagePerPixelTransformGL() {
    /**
     * Ignores args and returns the class-wide uid, so two instances with different colors still
     * report the same program.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getProgramFileName(): String {
        return "color_colorize"
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {

        // Falls back to a full-saturation hue, then to gray, when no explicit color is set
        val color = getInt("color", args, getInt("color1", args, if (args.containsKey("hue"))
            HSLColor.toRGB(getFloat("hue", args, 0f), 100f, 50f)
        else
            Color.GRAY))

        // Intensity and saturation fall back to 0, so an instance built without create gets zero
        // for both.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        program.add("u_Saturation", 21, getFloat("saturation", args, 0f))
        program.add("u_Color", 24, color.colorToFloat4())
    }

    override fun copy(): Filter {
        val filter = ColorizeGL()
        copyChildren(filter)
        return filter
    }

    override fun getName(): String {
        return "colorize_gl"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = ColorizeGL::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, intensity: Float, saturation: Float, color: Int): Filter {
            val result = ColorizeGL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            result.setArg("saturation", saturation)
            result.setArg("color1", color)
            return result
        }

        @JvmStatic
        fun createWithHue(source: Filter?, intensity: Float, saturation: Float, hue: Float): Filter {
            val result = ColorizeGL()
            result.setArg("source", source)
            result.setArg("intensity", intensity)
            result.setArg("saturation", saturation)
            result.setArg("hue", hue)
            return result
        }
    }
}
