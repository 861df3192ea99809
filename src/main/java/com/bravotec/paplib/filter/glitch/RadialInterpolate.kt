/*
 * A filter runs the source through the glitch_radial_interpolate GL program and switches on both
 * the doing and the supplying of the inverse model transform. create stores a thickness of 33, a
 * length of 1, a phase of 0 and the caller's count. It places the model at the origin with the
 * given scale and no rotation. At render time completeProgram reads these arguments back and sends
 * them as uniforms, with the phase shifted by PI.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.math.PI

class RadialInterpolate() : ImageGeomTransformGL() {
    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                 args: HashMap<String, Value>,
                                 outWidth: Float,
                                 outHeight: Float,
                                 evalContext: EvalContext
    ) {
        // A Float plus kotlin.math.PI gives a Double, so this value is passed as a Double. The
        // default phase of 0 arrives as about 3.14159, and a phase of PI arrives as 2*PI.
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f) + PI)
        // Thickness falls back to 50 when it is unset, while create stores 33.
        program.add("u_Thickness", 21, Filter.getFloat("thickness", args, 50f))
        // The count is read as a float and sent with the same code as the other float uniforms.
        program.add("u_Count", 21, Filter.getFloat("count", args, 1f))
        program.add("u_Length", 21, Filter.getFloat("length", args, 1f))
    }

    override fun copy(): Filter {
        val ret = RadialInterpolate()
        super.copyChildren(ret)
        return ret
    }

    override fun getName(): String {
        return "glitch_radial_interpolate"
    }

    override fun getProgramFileName(): String {
        return "glitch_radial_interpolate"
    }

    override fun getProgramUid(args: java.util.HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun doInverseModelTransform() = true

    override fun supplyInverseModelTransform() = true

    companion object {
        internal var uid = GLUtilities.generateUid()

        @JvmStatic
        fun create(source: Filter?, count: Float, scale: Float ): Filter {
            val prop = RadialInterpolate()
            prop.setArg("source", source)
            // These are only starting values, since completeProgram reads whatever is stored at
            // render time.
            prop.setArg("thickness", 33f)
            prop.setArg("count", count)
            prop.setArg("length", 1f)
            prop.setArg("phase", 0f)

            prop.setArg("model_x", 0f)
            prop.setArg("model_y", 0f)
            prop.setArg("model_scale", scale)
            prop.setArg("model_angle", 0f)

            return prop
        }

        val TAG = RadialInterpolate::class.java.toString()
    }
}
