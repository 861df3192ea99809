/*
 * Runs the glitch_colored_stripes GL program over a source filter, placed by a model transform
 * from the caller's scale and offset with the angle fixed at 0. create stores a colour, the
 * offsets and zeroed seed, regularity and colour variability, then calls initLocusFields.
 * completeProgram converts those args into four uniforms, and the class returns true from
 * supplyInverseModelTransform as well as from doInverseModelTransform.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class ColoredStripes : ImageGeomTransformGL() {
    companion object {
        val TAG = ColoredStripes::class.java .toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(
                source: Filter,
                scale: Float,
                tx: Float, ty: Float,
                color: Int = Color.argb(0,0,0,0)
        ) : Filter {
            val res = ColoredStripes()
            res.setArg("source", source)
            res.setArg("color1", color)
            res.setArg("model_x", tx)
            res.setArg("model_y", ty)
            res.setArg("model_scale", scale)
            res.setArg("model_angle", 0f)
            res.setArg("random_seed", 0f)
            res.setArg("regularity", 0f)
            res.setArg("color_variability", 0f)
            res.initLocusFields()
            return res
        }
    }

    override fun isIntensityBlendable() = true

    override fun getProgramFileName() = "glitch_colored_stripes"

    override fun getProgramUid(args: HashMap<String, Value>) = uid

    override fun mirrorTexture() = false

    override fun doInverseModelTransform() = true

    override fun supplyInverseModelTransform() = true

    override fun getName() = "glitch_colored_stripes"

    override fun completeProgram(
            program: GLFrameBufferWorker.DefaultProgram,
            args: HashMap<String, Value>,
            outWidth: Float,
            outHeight: Float,
            evalContext: EvalContext
    ) {
        program.add("u_Color",
            24, colorToFloat4(Filter.getInt("color1", args, Color.argb(0,0,0,0))))
        // Regularity is inverted into variability: regularity 30 sends 70, create's 0 sends 100,
        // and a missing key falls back to 100, which sends 0.
        program.add("u_Variability",
            21, 100 - Filter.getFloat("regularity", args, 100f))
        program.add("u_ColorVariability",
            21, Filter.getFloat("color_variability", args, 100f))
        program.add("u_Seed",
            21, Filter.getFloat("random_seed", args, 0f))
    }

    override fun copy(): Filter {
        val res = ColoredStripes()
        copyChildren(res)
        return res
    }
}
