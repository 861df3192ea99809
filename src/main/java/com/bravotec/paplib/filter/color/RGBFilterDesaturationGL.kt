/*
 * Sends an intensity and an RGBA colour to a per-pixel shader loaded from
 * "color_bw_color_filtered". The two factories choose the colour in different ways. createWithHue
 * stores only a hue, which completeProgram turns into an RGB colour. create stores an explicit
 * colour under "color1". Either way, the colour is turned into four floats by colorToFloat4 before
 * upload.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities
import com.bravotec.util.HSLColor

class RGBFilterDesaturationGL : ImagePerPixelTransformGL() {

    override fun getName() = "rgb_filter_desaturate_gl"

    override fun getProgramFileName() = "color_bw_color_filtered"

    override fun getProgramUid(args: HashMap<String, Value>) =
            uid

    override fun copy(): Filter =
            RGBFilterDesaturationGL().also { filter -> copyChildren(filter) }

    override fun isIntensityBlendable() = true

    @Throws(EvalException::class)
    override fun completeProgram(program: DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Intensity defaults to 0 when absent.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        // Color lookup order: "color", then "color1", then a color built from "hue", then the
        // fixed gray. An explicit color always wins over a hue.
        program.add("u_Color", 24, colorToFloat4(getInt("color", args, getInt("color1", args, if (args.containsKey("hue")) {
            // Saturation and lightness are fixed at 100 and 50, so only the hue varies on this
            // path, and callers cannot pick a paler or darker tint through it.
            HSLColor.toRGB(getFloat("hue", args, 0f), 100f, 50f)
        } else {
            Color.GRAY
        }))))
    }

    companion object {

        internal var uid = GLUtilities.generateUid()
        val TAG = RGBFilterDesaturationGL::class.java.toString()

        @JvmStatic
        fun createWithHue(source: Filter?, intensity: Float, hue: Float): Filter {
            val gl = RGBFilterDesaturationGL()
            gl.setArg("source", source)
            gl.setArg("intensity", intensity)
            gl.setArg("hue", hue)
            return gl
        }

        @JvmStatic
        fun create(source: Filter?, intensity: Float, color: Int): Filter {
            val gl = RGBFilterDesaturationGL()
            gl.setArg("source", source)
            gl.setArg("intensity", intensity)
            gl.setArg("color1", color)
            return gl
        }
    }

}
