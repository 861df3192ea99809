/*
 * GL filter that maps its stored args onto uniforms of the shader loaded from shape_grid, a file
 * name that differs from the filter name shape_grid2d. create fills the args map, completeProgram
 * reads it back at evaluation, and getProgramUid always returns the class-wide uid regardless of
 * args. Unlike the other shapes here, it does not override the inverse model transform flag and
 * keeps the base default.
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

class Grid2D : ImageGeomTransformGL() {

    override fun getName(): String = "shape_grid2d"

    override fun getProgramFileName(): String = "shape_grid"

    override fun isIntensityBlendable(): Boolean = true

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        // Only thickness, one color, count and glow are bound; the model_x, model_y, model_scale
        // and model_angle args that create stores are not read in this method.
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 0f))
        program.add("u_Color1", 24, colorToFloat4(Filter.getInt("color1", args, Color.WHITE)))
        // Without a count arg, 1 is bound.
        program.add("u_Count", 21, Filter.getInt("count", args, 1))
        program.add("u_Blur", 21, Filter.getInt("glow", args, 1))
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        val ret = Grid2D()
        copyChildren(ret)
        return ret
    }

    companion object

    {
        val TAG = Grid2D::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter,
                   thickness: Float,
                   glow: Float,
                   scale: Float,
                   color: Int,
                   count: Float): Filter {
            val ret = Grid2D()
            ret.setArg("source", source)
            ret.setArg("thickness", thickness)
            ret.setArg("glow", glow)
            // The model starts at offset 0,0 with angle 0; only the scale comes from the caller.
            ret.setArg("model_x", 0f)
            ret.setArg("model_y", 0f)
            ret.setArg("model_scale", scale)
            ret.setArg("model_angle", 0f)
            ret.setArg("color1", color)
            ret.setArg("count", count)
            return ret
        }
    }

}
