/*
 * GL filter that binds its args as uniforms of the shader named by getProgramFileName, with more
 * controls than most of the other shapes: count, mode, seed, radius and a variability derived from
 * regularity. create seeds every arg with a value, completeProgram reads them back at evaluation,
 * and all instances share one uid from the companion. copy makes a new instance and passes it to
 * copyChildren.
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

class ShapeCircles1 : ImageGeomTransformGL() {

    override fun getName(): String = "shape_circles1"

    override fun getProgramFileName(): String = "shape_circles1"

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
        // An explicit variability arg wins; otherwise the value is 100 minus regularity, so
        // regularity 70 gives 30 and the create default of 100 gives 0.
        program.add("u_Variability", 21, Filter.getFloat("variability", args, 100f - Filter.getFloat("regularity", args, 100f)))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))
        // The 80 fallback matches the radius that create stores, so filters built with or without
        // create bind the same radius.
        program.add("u_Radius", 21, Filter.getFloat("radius", args, 80f))
    }

    /**
     * Args are ignored, so every instance reports the same companion uid.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        val ret = ShapeCircles1()
        copyChildren(ret)
        return ret
    }

    companion object

    {
        val TAG = ShapeCircles1::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter,
                   thickness: Float,
                   glow: Float,
                   scale: Float,
                   color: Int,
                   count: Float): Filter {
            val ret = ShapeCircles1()
            ret.setArg("source", source)
            ret.setArg("thickness", thickness)
            ret.setArg("glow", glow)
            ret.setArg("model_x", 0f)
            ret.setArg("model_y", 0f)
            ret.setArg("model_scale", scale)
            ret.setArg("model_angle", 0f)
            ret.setArg("color1", color)
            ret.setArg("count", count)
            // Mode 0, regularity 100, seed 0 and radius 80 are not create parameters; they are
            // fixed values set here.
            ret.setArg("mode", 0)
            ret.setArg("regularity", 100f)
            ret.setArg("random_seed", 0f)
            ret.setArg("radius", 80f)
            return ret
        }
    }

}
