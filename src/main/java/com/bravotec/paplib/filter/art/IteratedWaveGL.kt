/*
 * Configures a GL image-geometry filter for the art_wave_iterated program. create stores the model
 * offset, scale and intensity wrapped in Constant, and the other settings as plain values.
 * completeProgram reads them back and sends the wave settings as uniforms. It also builds a second
 * model transform from the same offset and scale but with the phase2 angle. Both that transform
 * and its inverse are sent, and doInverseModelTransform decides which uniform gets which.
 */
package com.bravotec.paplib.filter.art

import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap
import kotlin.jvm.JvmStatic

class IteratedWaveGL : ImageGeomTransformGL() {

    companion object {
        internal var uid = GLUtilities.generateUid()
        val TAG = IteratedWaveGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, scale: Float,
                   count: Int, intensity: Float, regularity: Float): Filter {

            val f = IteratedWaveGL()

            f.setArg("source", source)

            f.setArg("model_scale", Constant(scale))
            f.setArg("model_angle", 0f)
            f.setArg("model_x", Constant(tx))
            f.setArg("model_y", Constant(ty))
            // phase2 is pi/4, given as a Double. It serves both as the u_Phase2 uniform and as the
            // angle of the second model transform.
            f.setArg("phase2", Math.PI / 4.0)

            f.setArg("intensity", Constant(intensity))

            f.setArg("balance", 0.0f)
            f.setArg("dampening", Constant(0f))
            f.setArg("regularity", regularity)
            f.setArg("random_seed", 0f)
            f.setArg("count", count)

            f.initLocusFields()
            return f
        }

        @JvmStatic
        fun create(source: Filter?, tx: Float, ty: Float, scale: Float,
                   count: Int, intensity: Float, regularity: Float, angle: Float): Filter {
            // Builds with model_angle 0, then replaces it. Because model_angle also feeds u_Phase
            // in completeProgram, this angle sets the wave phase too.
            val f = create(source, tx, ty, scale, count, intensity, regularity)
            f.setArg("model_angle", angle)
            return f
        }
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long = uid

    override fun getName(): String = "art_wave_iterated"

    override fun getProgramFileName(): String = "art_wave_iterated"

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val dampening = Filter.getFloat("dampening", args, 0.0f)
        // Regularity counts down from the 100 default: regularity 75 gives a variability of 25,
        // and a missing regularity gives 0.
        val variability: Float = 100.0f - Filter.getFloat("regularity", args, 100f)
        val bias = Filter.getFloat("balance", args, 0.0f)
        val intensity = Filter.getFloat("intensity", args, getDefaultIntensity())
        val iterations = Filter.getInt("count", args, 10)

        // uniform type codes: 10 int, 21 float, 33 3x3 matrix
        program.add("u_Dampening", 21, dampening)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Variability", 21, variability)
        program.add("u_Count", 10, iterations)
        program.add("u_Balance", 21, bias)
        program.add("u_Seed", 21, Filter.getFloat("random_seed", args, 0f))

        // The model angle doubles as the wave phase, so changing model_angle changes u_Phase as
        // well.
        val phase = Filter.getFloat("model_angle", args, 0.0f)
        val phase2 = Filter.getFloat("phase2", args, 0.0f)
        program.add("u_Phase", 21, phase)
        program.add("u_Phase2", 21, phase2)

        val modelX = Filter.getFloat("model_x", args, 0f)
        val modelY = Filter.getFloat("model_y", args, 0f)
        val modelS = Filter.getFloat("model_scale", args, 1f)

        // Uses the same offset and scale as the model, but phase2 takes the place of model_angle
        // as the angle.
        val modelTransform2 = ImageTransformGL.getTransform(modelX, modelY, modelS, phase2)

        val modelTransform2Inv = ImageTransformGL.inverse(modelTransform2)

        // When doInverseModelTransform is true the two uniforms swap, so u_ModelTransform2 carries
        // the inverse and u_InverseModelTransform2 the forward matrix. Otherwise each uniform gets
        // the matrix its name gives.
        program.add("u_ModelTransform2", 33, if (doInverseModelTransform()) modelTransform2Inv.array else modelTransform2.array)
        program.add("u_InverseModelTransform2", 33, if (!doInverseModelTransform()) modelTransform2Inv.array else modelTransform2.array)
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    override fun copy(): Filter {
        val copy: Filter = IteratedWaveGL()
        copyChildren(copy)
        return copy
    }

    override fun isIntensityBlendable() = true
}
