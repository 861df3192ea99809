/*
 * Configures a streaked stripes glitch filter in which the stripe angle and scale ride on the
 * model transform of ImageGeomTransformGL, while the stripe look comes from shader uniforms.
 * create sets the view, model and texture transforms to identity apart from the caller's angle and
 * scale, stores the stripe parameters, and then calls initLocusFields. completeProgram reads them
 * back by key when the program is built, and every instance returns the same class-wide program
 * uid.
 */
package com.bravotec.paplib.filter.glitch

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

class StreakedStripes : ImageGeomTransformGL() {
    companion object {
        internal var uid = GLUtilities.generateUid()

        val TAG: String = StreakedStripes::class.java.toString()

        @JvmStatic
        fun create(
            source: Filter,
            scale: Float,
            angle: Float,
            thickness: Float,
            regularity: Float,
            color: Int
        ): Filter {
            val stripes = StreakedStripes()
            stripes.setArg("source", source)
            stripes.setArg("color1", color)
            stripes.setArg("random_seed", 0f)
            stripes.setArg("balance", 0f)
            stripes.setArg("regularity", regularity)
            stripes.setArg("thickness", thickness)
            stripes.setArg("view_x", 0f)
            stripes.setArg("view_y", 0f)
            stripes.setArg("view_angle", 0f)
            stripes.setArg("view_scale", 1f)
            stripes.setArg("model_x", 0f)
            stripes.setArg("model_y", 0f)
            stripes.setArg("model_angle", angle)
            stripes.setArg("model_scale", scale)
            stripes.setArg("tex_x", 0f)
            stripes.setArg("tex_y", 0f)
            stripes.setArg("tex_angle", 0f)
            stripes.setArg("tex_scale", 1f)
            stripes.initLocusFields()
            return stripes
        }
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Regularity is inverted into variability, so 100 gives 0 and 30 gives 70. The literal
        // 100.0 makes the result a Double rather than a Float.
        program.add(
            "u_Variability",
            21,
            100.0 - Filter.getFloat("regularity", args, 100f)
        )
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 1f))
        program.add("u_Balance", 21, Filter.getFloat("balance", args, 0f))
        // create never sets shadows, so this uniform stays 0 unless the key is put into the args
        // some other way.
        program.add("u_Shadows", 21, Filter.getFloat("shadows", args, 0f))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))
        program.add(
            "u_Color1",
            24,
            colorToFloat4(Filter.getInt("color1", args, Color.BLACK))
        )
    }

    override fun copy(): Filter {
        val copied = StreakedStripes()
        copyChildren(copied)
        return copied
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getName(): String = "glitch_streaked_stripes"

    override fun getProgramFileName(): String {
        return "glitch_streaked_stripes"
    }

    /**
     * Only the inverse model transform supply flag is overridden here, and intensity blending is
     * left to the base class.
     */
    override fun supplyInverseModelTransform(): Boolean = true
}
