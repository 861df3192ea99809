/*
 * GL filter whose create factory records thickness, scale and two colors as named args, which
 * completeProgram then binds as uniforms of the shader named by getProgramFileName. It turns on
 * the inverse model transform flag and reports one class-wide uid for every instance. copy builds
 * a fresh instance and passes it to copyChildren.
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

class OutrunSun : ImageGeomTransformGL() {

    override fun getName(): String = "shape_outrun_sun"

    override fun getProgramFileName(): String = "shape_outrun_sun"

    override fun isIntensityBlendable(): Boolean = true

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        // Only thickness and the two colors reach the shader; the glow and model_* args that
        // create stores are not read in this method.
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 0f))
        program.add("u_Color1", 24, colorToFloat4(Filter.getInt("color1", args, Color.WHITE)))
        program.add("u_Color2", 24, colorToFloat4(Filter.getInt("color2", args, Color.WHITE)))
    }

    /**
     * Same uid for all instances, since it is generated once in the companion and args are
     * ignored.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        val ret = OutrunSun()
        copyChildren(ret)
        return ret
    }

    companion object

    {
        // Class.toString yields the class name prefixed with "class ".
        val TAG = OutrunSun::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter,
                   thickness: Float,
                   scale: Float,
                   color: Int,
                   color2: Int): Filter {
            val ret = OutrunSun()
            ret.setArg("source", source)
            ret.setArg("thickness", thickness)
            // Glow is fixed at 0 because create takes no glow parameter.
            ret.setArg("glow", 0f)
            ret.setArg("model_x", 0f)
            ret.setArg("model_y", 0f)
            ret.setArg("model_scale", scale)
            ret.setArg("model_angle", 0f)
            ret.setArg("color1", color)
            ret.setArg("color2", color2)
            ret.initLocusFields()
            return ret
        }
    }

}
