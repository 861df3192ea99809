/*
 * GL filter with the same arg set and uniform bindings as ShapeCircles1, but with its own name,
 * shader file and companion uid. create stores the args and calls initLocusFields at the end,
 * completeProgram reads the args back into uniforms at evaluation, and copy passes a new instance
 * to copyChildren.
 */
package com.bravotec.paplib.filter.shapes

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

class ShapeTargets : ImageGeomTransformGL() {

    override fun getName(): String = "shape_targets"

    override fun getProgramFileName(): String = "shape_targets"

    override fun isIntensityBlendable(): Boolean = true

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 0f))
        program.add("u_Color1", 24, colorToFloat4(Filter.getInt("color1", args, Color.WHITE)))
        program.add("u_Count", 21, Filter.getInt("count", args, 1))
        program.add("u_Mode", 10, Filter.getInt("mode", args, 0))
        program.add("u_Blur", 21, Filter.getInt("glow", args, 1))
        // Variability is used as given if set, else it is 100 minus regularity; with create's
        // regularity of 100 it binds 0, and a regularity of 25 would give 75.
        program.add("u_Variability", 21, Filter.getFloat("variability", args, 100f - Filter.getFloat("regularity", args, 100f)))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))
        // create stores a radius of 35, so this 80 fallback applies only when the radius arg is
        // absent.
        program.add("u_Radius", 21, Filter.getFloat("radius", args, 80f))
    }

    /**
     * Constant per class: args do not affect the returned id.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        val ret = ShapeTargets()
        copyChildren(ret)
        return ret
    }

    companion object

    {
        val TAG = ShapeTargets::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter,
                   thickness: Float,
                   glow: Float,
                   scale: Float,
                   color: Int,
                   count: Float): Filter {
            val ret = ShapeTargets()
            ret.setArg("source", source)
            ret.setArg("thickness", thickness)
            ret.setArg("glow", glow)
            ret.setArg("model_x", 0f)
            ret.setArg("model_y", 0f)
            ret.setArg("model_scale", scale)
            ret.setArg("model_angle", 0f)
            ret.setArg("color1", color)
            ret.setArg("count", count)
            // Mode, regularity, seed and radius are not create parameters; they are fixed values,
            // and the radius differs from ShapeCircles1's 80.
            ret.setArg("mode", 0)
            ret.setArg("regularity", 100f)
            ret.setArg("random_seed", 0f)
            ret.setArg("radius", 35f)
            ret.initLocusFields()
            return ret
        }
    }

}
