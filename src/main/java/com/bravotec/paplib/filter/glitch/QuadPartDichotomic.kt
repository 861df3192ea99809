/*
 * A filter splits the source into regions in the glitch_quadpartition_dichotomic GL program. It
 * feeds the program an optional palette texture, a region count, a seed, a regularity, one colour,
 * a squared thickness, a balance and a mode. create pins the model to the origin and stores
 * defaults for most arguments. completeProgram reads them back at render time and falls back to
 * its own default for any argument that is missing.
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

class QuadPartDichotomic : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext
    ) {
        val palette = Filter.getBitmap("palette", args, null)
        // u_ColorCount is added on both branches. Without a palette, u_Palette is not added and
        // the count is 0. With a palette, every pixel counts as one colour, so a 4x2 bitmap gives
        // 8.
        if (palette != null) {
            program.add("u_Palette", 101, 1, palette)
            program.add("u_ColorCount", 10, palette.width * palette.height)
        } else {
            program.add("u_ColorCount", 10, 0)
        }
        // The default of 5 applies whenever count is unset, and create never sets it.
        program.add("u_Count", 10, Filter.getInt("count", args, 5))
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))
        // The default of 100 only matters for instances not built by create, which always stores
        // its regularity parameter.
        program.add("u_Regularity", 21, Filter.getFloat("regularity", args, 100.0f))

        program.add("u_Color1", 24, colorToFloat4(Filter.getInt("color1", args, Color.BLACK)))

        val thickness = Filter.getFloat("thickness", args, 0f)
        // For example, a thickness of 10 becomes 10*10*0.01 = 1 and 50 becomes 25. Because of the
        // squaring, -10 gives the same result as 10.
        program.add("u_Thickness", 21, thickness * thickness * 0.01f) // square the thickness

        program.add("u_Balance", 21, Filter.getFloat("balance", args, 0f))
        program.add("u_Mode", 10, Filter.getInt("mode", args, 0))
    }

    override fun copy(): Filter {
        val ret = QuadPartDichotomic()
        super.copyChildren(ret)
        return ret
    }

    override fun getName(): String {
        return "glitch_quadpartition_dichotomic"
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun getProgramFileName(): String {
        return "glitch_quadpartition_dichotomic"
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create( source: Filter?, palette: Filter?, scale: Float, thickness: Float, regularity: Float ): Filter {
            val prop = QuadPartDichotomic()
            prop.setArg("source", source)
            prop.setArg("model_x", 0f)
            prop.setArg("model_y", 0f)
            prop.setArg("model_angle", 0f)
            prop.setArg("model_scale", scale)
            // When palette is null the argument is left unset, so completeProgram takes the branch
            // that sends a colour count of 0.
            if (null != palette) {
                prop.setArg("palette", palette)
            }
            // The seed, balance and mode are stored as 0, the same values completeProgram falls
            // back to.
            prop.setArg("random_seed", 0f)
            prop.setArg("regularity", regularity)
            prop.setArg("thickness", thickness)
            prop.setArg("balance", 0f)
            prop.setArg("mode", 0)
            // Same as the default read back in completeProgram.
            prop.setArg("color1", Color.BLACK)

            prop.initLocusFields()

            return prop
        }

        val TAG = QuadPartDichotomic::class.java.toString()
    }
}
