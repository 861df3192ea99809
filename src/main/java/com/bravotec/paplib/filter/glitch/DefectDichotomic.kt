/*
 * Fills a shader program with count and mode ints, seed, regularity, balance and intensity floats,
 * and one color, with no second texture. create fixes count at 1, mode at 0, seed at 0 and the
 * color at black, and takes intensity, scale, balance and regularity from the caller. It overrides
 * neither doInverseModelTransform nor supplyInverseModelTransform, so it keeps the base class
 * behavior for both.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class DefectDichotomic : ImageGeomTransformGL() {
    override fun isIntensityBlendable(): Boolean = true

    override fun getProgramFileName(): String = "glitch_defect_dichotomic"

    override fun getName(): String = "glitch_defect_dichotomic"

    override fun copy(): Filter {
        val result = DefectDichotomic()
        copyChildren(result)
        return result
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Count", 10, Filter.getInt("count", args, 1))
        program.add("u_Mode", 10, Filter.getInt("mode", args, 0))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))
        // When regularity is missing it defaults to 100, not 0 like the other floats here.
        program.add("u_Regularity", 21, Filter.getFloat("regularity", args, 100f))
        val color1 = Filter.getInt("color1", args, Color.BLACK)
        program.add("u_Color1", 24, color1.colorToFloat4())
        program.add("u_Balance", 21, Filter.getFloat("balance", args, 0f))
        // Unlike the other arguments, which use literal defaults, intensity falls back to
        // defaultIntensity.
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, defaultIntensity))
    }

    companion object {
        val TAG: String = DefectDichotomic::class.java.toString()
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter, intensity: Float, scale: Float, balance: Float, regularity: Float): Filter {
            val filter = DefectDichotomic()
            filter.setArg("source", source)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_angle", 0f)
            // scale goes into model_scale, and model_x, model_y and model_angle are pinned at 0.
            filter.setArg("model_scale", scale)
            // These values match completeProgram's own fallbacks (count 1, mode 0, seed 0, black),
            // so the uniforms come out the same as if they were left unset.
            filter.setArg("count", 1)
            filter.setArg("mode", 0)
            filter.setArg("balance", balance)
            filter.setArg("random_seed", 0f)
            filter.setArg("regularity", regularity)
            filter.setArg("intensity", intensity)
            filter.setArg("color1", Color.BLACK)
            filter.initLocusFields()
            return filter
        }
    }
}
