/*
 * Sends an intensity and an RGBA colour to a per-pixel shader loaded from
 * "color_bw_color_filtered_no_gamma". The colour comes only from an explicit colour argument, with
 * no hue path. create stores the source, intensity and colour. completeProgram reads them back and
 * converts the colour to four floats before upload.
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

class RGBFilterDesaturationNoGammaGL : ImagePerPixelTransformGL() {

    override fun getName(): String {
        return "rgb_filter_desaturate_no_gamma_gl"
    }

    override fun getProgramFileName(): String {
        return "color_bw_color_filtered_no_gamma"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        return RGBFilterDesaturationNoGammaGL().also { filter -> copyChildren(filter) }
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Intensity defaults to 0 when absent.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0f))
        // "color" wins over "color1"; with neither set, the fixed gray is used.
        val color = getInt("color", args, getInt("color1", args, Color.GRAY))
        // Example: create(src, 0.5f, Color.RED) stores red under "color1". With no "color"
        // argument set, that red is what colorToFloat4 converts for u_Color.
        program.add("u_Color", 24, colorToFloat4(color))
    }

    companion object {

        internal var uid = GLUtilities.generateUid()
        val TAG = RGBFilterDesaturationNoGammaGL::class.java.toString()

        /**
         * There is no hue-based factory here, and completeProgram never reads "hue", so a hue
         * argument would have no effect.
         */
        @JvmStatic
        fun create(source: Filter?, intensity: Float, color: Int): Filter {
            val gl = RGBFilterDesaturationNoGammaGL()
            gl.setArg("source", source)
            gl.setArg("intensity", intensity)
            gl.setArg("color1", color)
            return gl
        }
    }

}
