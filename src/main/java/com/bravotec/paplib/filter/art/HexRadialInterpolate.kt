/*
 * Configures a GL image-geometry filter run by the art_hex_radial_interpolate program, with count
 * and model scale as the only caller settings. create stores them alongside identity view, model
 * and texture arguments. completeProgram turns count and a perspective angle into uniforms and
 * fixes the axial-symmetry flag at 1.
 */
package com.bravotec.paplib.filter.art

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class HexRadialInterpolate : ImageGeomTransformGL() {

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = HexRadialInterpolate::class.java.toString()

        @JvmStatic
        fun create(
                source: Filter?,
                count: Float,
                scale: Float
        ): Filter {
            val f = HexRadialInterpolate()

            f.setArg("source", source)

            // Stored as a float and read back with getFloat, so a fractional count such as 2.5
            // reaches u_Count as a float.
            f.setArg("count", count)

            f.setArg("view_x", 0.0f)
            f.setArg("view_y", 0.0f)
            f.setArg("view_angle", 0.0f)
            f.setArg("view_scale", 1.0f)

            f.setArg("model_x", 0.0f)
            f.setArg("model_y", 0.0f)
            f.setArg("model_angle", 0.0f)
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

    override fun getName(): String = "art_hex_radial_interpolate"

    override fun getProgramFileName(): String = "art_hex_radial_interpolate"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // create never sets perspective, so it falls back to 0 and the angle is pi/2. Its tangent
        // below is then very large, while a perspective of pi/4 gives an angle of pi/4 and a
        // tangent of 1.
        val perspective = Math.PI / 2.0 - Filter.getFloat("perspective", args, 0f)
        // Not taken from the arguments, so every instance sends 1 as an int uniform.
        val axi_sym = 1

        val regularity = Filter.getFloat("regularity", args, 100f)
        val roundedness = Filter.getFloat("roundedness", args, 0f)
        val count = Filter.getFloat("count", args, 1f)

        // uniform type codes: 10 int, 21 float
        program.add("u_AxialSym", 10, axi_sym)
        // Math.tan works in doubles on radians, and the result is narrowed to a float for the
        // float uniform.
        program.add("u_Perspective", 21, Math.tan(perspective).toFloat())
        program.add("u_Count", 21, count)
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val copy: Filter = HexRadialInterpolate()
        copyChildren(copy)
        return copy
    }
}
