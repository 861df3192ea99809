/*
 * Renders a hexagonal cube pixelation of a source image on the GPU, using color, line thickness,
 * brightness, saturation and a pixelate amount. create sets up identity view and texture
 * transforms and a model transform that carries only the scale. completeProgram converts the
 * arguments into uniforms, turning the perspective angle into a tangent along the way.
 */
package com.bravotec.paplib.filter.art

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class HexCubePixelate : ImageGeomTransformGL() {
    companion object {
        /**
         * This uid is shared by all instances and returned from getProgramUid regardless of the
         * arguments.
         */
        internal var uid: Long = GLUtilities.generateUid()

        @JvmStatic
        fun create(
                source: Filter,
                scale: Float,
                thickness: Float,
                pixelate: Float,
                color: Int,
                brightness: Float
        ): Filter {
            // The pixelate parameter is stored under lowres_color_bleed, and completeProgram later
            // sends it as u_Pixelate. Saturation starts at 1.
            val d = HexCubePixelate()
            d.setArg("source", source)
            d.setArg("color1", color)
            d.setArg("thickness", thickness)
            d.setArg("brightness", brightness)
            d.setArg("saturation", 1f)
            d.setArg("lowres_color_bleed", pixelate)

            // The view and texture transforms start as identity, and the model transform differs
            // from identity only in its scale.
            d.setArg("view_x", 0f)
            d.setArg("view_y", 0f)
            d.setArg("view_angle", 0f)
            d.setArg("view_scale", 1f)
            d.setArg("model_x", 0f)
            d.setArg("model_y", 0f)
            d.setArg("model_angle", 0f)
            d.setArg("model_scale", scale)
            d.setArg("tex_x", 0f)
            d.setArg("tex_y", 0f)
            d.setArg("tex_angle", 0f)
            d.setArg("tex_scale", 1f)
            d.initLocusFields()
            return d
        }

        val TAG = HexCubePixelate::class.java.toString()
    }

    override fun getName(): String {
        return "art_hexcube_pixelate"
    }

    override fun getProgramFileName(): String {
        return "art_hexcube_pixelate"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun copy(): Filter {
        // The copy is a fresh instance that copyChildren fills in.
        val f: Filter = HexCubePixelate()
        copyChildren(f)
        return f
    }

    // this handles any setup code needed by the specific program, e.g., uniform settings.
    @Throws(EvalException::class)
    override fun completeProgram(
            program: DefaultProgram,
            args: HashMap<String, Value>,
            outWidth: Float,
            outHeight: Float,
            evalContext: EvalContext
    ) {
        // The angle is read in radians, as Math.tan expects.
        val angle = getFloat("perspective", args, 0f)
        // the shader receives the tangent of (pi/2 - angle)
        val perspective = Math.tan(Math.PI / 2 - angle).toFloat()
        val regularity = getFloat("regularity", args, 100f)
        val roundedness = getFloat("roundedness", args, 0f)

        // The same value, 1, is sent on every run.
        val axialSymmetric = 1
        program.add("u_AxialSym", 10, axialSymmetric)

        program.add("u_Perspective", 21, perspective)

        // Thickness defaults to 1, brightness to 0 and saturation to 1 when the argument is
        // missing.
        program.add(
                "u_Thickness",
                21,
                getFloat("thickness", args, 1f)
        )
        program.add(
                "u_Brightness",
                21,
                getFloat("brightness", args, 0f)
        )
        program.add(
                "u_Saturation",
                21,
                getFloat("saturation", args, 1f)
        )
        program.add(
                "u_Pixelate",
                21,
                getFloat("lowres_color_bleed", args, 0f)
        )

        // Default color is opaque black, converted to four floats.
        program.add(
                "u_Color1", 24,
                colorToFloat4(
                        getInt("color1", args, Color.BLACK)
                ))
    }
}
