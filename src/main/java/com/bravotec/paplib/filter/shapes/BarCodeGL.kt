/*
 * GL image filter whose create factory stores its settings as named args and whose completeProgram
 * later reads those args back and binds them to the shader named by getProgramFileName. The base
 * ImageGeomTransformGL drives evaluation; this class supplies only the names, the flags, the
 * uniforms and a copy. Every instance reports the same program uid, so changing args changes
 * uniform values but never the program id.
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

class BarCodeGL : ImageGeomTransformGL() {

    override fun getName(): String = "shape_barcode"

    override fun getProgramFileName(): String = "shape_barcode"

    override fun isIntensityBlendable(): Boolean = true

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // Each value is read from args by key, with the third argument as the fallback, so a
        // filter built without create still binds white colors, mode 1 and zeros.
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 0f))
        program.add("u_Color1", 24, colorToFloat4(Filter.getInt("color1", args, Color.WHITE)))
        program.add("u_Color2", 24, colorToFloat4(Filter.getInt("color2", args, Color.WHITE)))
        program.add("u_Mode", 21, Filter.getInt("mode", args, 1))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))
        program.add("u_Glow", 21, Filter.getFloat("glow", args, 0f))
    }

    /**
     * Ignores args: every BarCodeGL shares the one uid generated when the companion is
     * initialized.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun copy(): Filter {
        val ret = BarCodeGL()
        copyChildren(ret)
        return ret
    }

    companion object

    {
        // Class.toString yields the class name prefixed with "class ".
        val TAG = BarCodeGL::class.java.toString()

        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter,
                   thickness: Float,
                   glow: Float,
                   scale: Float,
                   color: Int,
                   mode: Float): Filter {
            val ret = BarCodeGL()
            ret.setArg("source", source)
            ret.setArg("thickness", thickness)
            ret.setArg("glow", glow)
            ret.setArg("model_x", 0f)
            ret.setArg("model_y", 0f)
            ret.setArg("model_scale", scale)
            ret.setArg("model_angle", 0f)
            ret.setArg("color1", color)
            // The second color is fully transparent here, since create takes only one color.
            ret.setArg("color2", Color.argb(0, 0, 0, 0))
            ret.setArg("random_seed", 0f)
            ret.setArg("mode", mode)
            ret.initLocusFields()
            return ret
        }
    }
}
