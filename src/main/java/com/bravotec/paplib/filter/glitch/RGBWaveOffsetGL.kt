/*
 * A per-pixel filter feeds the glitch_rgb_wave_offset GL program three model matrices and a power
 * value. Each matrix is built from one (x, y, scale) triple, and all three share a single
 * model_angle. The integer mode decides which matrices fill the three uniform slots: mode 1 builds
 * slots 2 and 3 from the first point, mode 2 repeats the first matrix, and any other value uses
 * the three triples as given. The two create overloads differ only in whether the caller supplies
 * the mode, and both then call initLocusFields.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

class RGBWaveOffsetGL() : ImagePerPixelTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext) {
        // The mode only chooses what goes into the three matrix uniforms in the when below. It
        // does not change any other uniform.
        val mode = Filter.getInt("mode", args, 0)
        val angle = Filter.getFloat("model_angle", args, 0f)

        val x1 = Filter.getFloat("x1", args, 0f)
        val y1 = Filter.getFloat("y1", args, 0f)
        val scale1 = Filter.getFloat("scale1", args, 1f)
        val transform1 = getTransform(x1, y1, scale1, angle)

        val x2 = Filter.getFloat("x2", args, 0f)
        val y2 = Filter.getFloat("y2", args, 0f)
        val scale2 = Filter.getFloat("scale2", args, 1f)
        val transform2 = getTransform(x2, y2, scale2, angle)

        val x3 = Filter.getFloat("x3", args, 0f)
        val y3 = Filter.getFloat("y3", args, 0f)
        val scale3 = Filter.getFloat("scale3", args, 1f)
        val transform3 = getTransform(x3, y3, scale3, angle)

        // All three matrices are built before this branch, even when mode 1 or mode 2 leaves some
        // of them unused.
        when (mode) {
            1 -> {
                // This matrix sits at the origin with unit scale but keeps the shared angle, and
                // it fills the second slot in mode 1.
                val im = getTransform(0f, 0f, 1f, angle)
                // reflect (x1, y1) across the line through the origin along (cos, -sin) of the angle
                val aa = Math.cos(angle.toDouble()).toFloat()
                val bb = -Math.sin(angle.toDouble()).toFloat()
                // The point is projected onto the unit direction (aa, bb), the projection is
                // doubled, and the point is subtracted. For example, at angle 0 with x1=3 and
                // y1=2, xx=6 and the result is (3, -2), which is (3, 2) mirrored across the x
                // axis.
                val xx = (x1 * aa + y1 * bb) * 2f
                val newx = xx * aa - x1
                val newy = xx * bb - y1
                // The mirrored point keeps scale1, so in mode 1 the first and third matrices
                // differ only in position.
                val di = getTransform(newx, newy, scale1, angle)
                program.add("u_ModelTransform1", 33, transform1.array)
                program.add("u_ModelTransform2", 33, im.array)
                program.add("u_ModelTransform3", 33, di.array)
            }
            // Mode 2 puts the first matrix in all three slots, so x2 through scale3 have no
            // effect.
            2 -> {
                program.add("u_ModelTransform1", 33, transform1.array)
                program.add("u_ModelTransform2", 33, transform1.array)
                program.add("u_ModelTransform3", 33, transform1.array)
            }
            else -> {
                program.add("u_ModelTransform1", 33, transform1.array)
                program.add("u_ModelTransform2", 33, transform2.array)
                program.add("u_ModelTransform3", 33, transform3.array)
            }
        }

        // The key is the upper-case POWER. Both factories store 0, which is also the fallback.
        program.add("u_Power", 21, Filter.getFloat("POWER", args, 0f))
    }

    override fun copy(): Filter {
        val ret = RGBWaveOffsetGL()
        super.copyChildren(ret)
        return ret
    }

    override fun getName(): String {
        return "rgb_wave_offset_gl"
    }

    override fun getProgramFileName(): String {
        // The program file name differs from the name returned by getName.
        return "glitch_rgb_wave_offset"
    }

    override fun getProgramUid(args: java.util.HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, angle: Float,
                   x1: Float, y1: Float, scale1: Float,
                   x2: Float, y2: Float, scale2: Float,
                   x3: Float, y3: Float, scale3: Float
        ): Filter {
            val prop = RGBWaveOffsetGL()
            prop.setArg("source", source)
            prop.setArg("POWER", 0f)
            prop.setArg("mode", 0)
            prop.setArg("model_angle", angle)
            prop.setArg("x1", x1)
            prop.setArg("y1", y1)
            prop.setArg("scale1", scale1)
            prop.setArg("x2", x2)
            prop.setArg("y2", y2)
            prop.setArg("scale2", scale2)
            prop.setArg("x3", x3)
            prop.setArg("y3", y3)
            prop.setArg("scale3", scale3)

            prop.initLocusFields()

            return prop
        }

        @JvmStatic
        fun create(source: Filter?, mode: Int, angle: Float,
                   x1: Float, y1: Float, scale1: Float,
                   x2: Float, y2: Float, scale2: Float,
                   x3: Float, y3: Float, scale3: Float
        ): Filter {
            val prop = RGBWaveOffsetGL()
            prop.setArg("source", source)
            prop.setArg("POWER", 0f)
            prop.setArg("mode", mode)
            prop.setArg("model_angle", angle)
            prop.setArg("x1", x1)
            prop.setArg("y1", y1)
            prop.setArg("scale1", scale1)
            prop.setArg("x2", x2)
            prop.setArg("y2", y2)
            prop.setArg("scale2", scale2)
            prop.setArg("x3", x3)
            prop.setArg("y3", y3)
            prop.setArg("scale3", scale3)

            prop.initLocusFields()

            return prop
        }

        val TAG = RGBWaveOffsetGL::class.java.toString()
    }
}
