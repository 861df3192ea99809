/*
 * Sets up a GL image-geometry filter whose shader program is found by the name art_hex_pixelate.
 * The static create stores every setting as a named argument with setArg. Later, completeProgram
 * reads those arguments back through Filter.getFloat and Filter.getInt, each with its own default,
 * and passes them to the program as uniforms. copy builds a fresh instance and hands it to
 * copyChildren.
 */
package com.bravotec.paplib.filter.art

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
import kotlin.jvm.JvmStatic

class HexPixelate : ImageGeomTransformGL() {

    companion object {
        /**
         * Created once per class, so getProgramUid returns the same id for every instance,
         * whatever its arguments hold.
         */
        internal var uid = GLUtilities.generateUid()
        val TAG = HexPixelate::class.java.toString()

        @JvmStatic
        fun create(
                source: Filter?,
                scale: Float,
                thickness: Float,
                pixelate: Float,
                color: Int,
                brightness: Float
        ): Filter {
            val f = HexPixelate()

            f.setArg("source", source)

            f.setArg("color1", color)
            f.setArg("thickness", thickness)
            f.setArg("brightness", brightness)
            // Saturation is not a create parameter. It is fixed at 1, which is also the default
            // that completeProgram falls back on.
            f.setArg("saturation", 1.0f)
            // The pixelate parameter is stored under lowres_color_bleed and reaches the shader as
            // u_Pixelate.
            f.setArg("lowres_color_bleed", pixelate)

            f.setArg("view_x", 0.0f)
            f.setArg("view_y", 0.0f)
            f.setArg("view_angle", 0.0f)
            f.setArg("view_scale", 1.0f)

            f.setArg("model_x", 0.0f)
            f.setArg("model_y", 0.0f)
            f.setArg("model_angle", 0.0f)
            // Only the model scale takes a caller value. The other view, model and texture fields
            // get identity values: zero offsets and angles, and scale 1.
            f.setArg("model_scale", scale)

            f.setArg("tex_x", 0.0f)
            f.setArg("tex_y", 0.0f)
            f.setArg("tex_angle", 0.0f)
            f.setArg("tex_scale", 1.0f)

            f.initLocusFields()
            return f
        }
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String = "art_hex_pixelate"

    override fun getProgramFileName(): String = "art_hex_pixelate"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // These defaults apply only when an argument is absent, and create sets all five.
        val thickness = Filter.getFloat("thickness", args, 1f)
        val brightness = Filter.getFloat("brightness", args, 0f)
        val saturation = Filter.getFloat("saturation", args, 1f)
        val pixelate = Filter.getFloat("lowres_color_bleed", args, 0f)
        val color1 = Filter.getInt("color1", args, Color.BLACK)

        // uniform type codes: 21 float, 24 vec4
        program.add("u_Thickness", 21, thickness)
        program.add("u_Brightness", 21, brightness)
        program.add("u_Saturation", 21, saturation)
        program.add("u_Pixelate", 21, pixelate)
        // colorToFloat4 turns the packed color int into the four floats a vec4 uniform takes. The
        // fallback color is opaque black.
        program.add("u_Color1", 24, colorToFloat4(color1))
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val copy: Filter = HexPixelate()
        copyChildren(copy)
        return copy
    }
}
