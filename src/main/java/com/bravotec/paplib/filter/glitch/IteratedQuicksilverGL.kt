/*
 * Geometry-transform GL filter that runs the "glitch_iterated_quicksilver" shader. completeProgram
 * uploads a squared intensity, a phase and a count. It binds a second image to texture unit 1 with
 * an aspect-fitting transform only when source2 yields a bitmap, and unlike Iridize it adds
 * nothing for unit 1 otherwise. The companion factories store source, source2, model position,
 * scale and angle, phase 0 and count 10.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class IteratedQuicksilverGL : ImageGeomTransformGL() {

    override fun getProgramFileName(): String = "glitch_iterated_quicksilver"

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // Class-wide id shared by all instances, whatever their args.
        return uid
    }

    override fun getName(): String? = "glitch_iterated_quicksilver"

    override fun isIntensityBlendable(): Boolean = true

    @Throws(EvalException::class)
    public override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                        args: HashMap<String, Value>,
                                        outWidth: Float,
                                        outHeight: Float,
                                        evalContext: EvalContext) {
        val intensity = Filter.getFloat("intensity", args, defaultIntensity)
        // Intensity 50 gives 50*50*0.01 = 25 and 100 gives 100, so the uniform grows with the
        // square of the setting.
        program.add("u_Intensity", 21, intensity * intensity * 0.01f)
        program.add("u_Phase", 21, Filter.getFloat("phase", args, 0f))
        // The default of 10 matches the count every factory stores.
        program.add("u_Count", 10, Filter.getInt("count", args, 10))


        val bitmap2 = Filter.getBitmap("source2", args, null)

        if (bitmap2 != null) {
            // A 1000 by 500 second image has aspect 2.0, which the transform fits to outWidth /
            // outHeight.
            val aspect2 = bitmap2.width.toFloat() / bitmap2.height.toFloat()
            program.addTexture(1,
                    bitmap2,
                    ImageTransformGL.getFitTransform(aspect2,
                            outWidth / outHeight,
                            0f,
                            0f,
                            1f,
                            0f).array)
        }
    }

    override fun copy(): Filter {
        val filter = IteratedQuicksilverGL()
        copyChildren(filter)
        return filter
    }

    companion object {
        @JvmStatic
        fun create(source: Filter?,
                   intensity: Float): Filter {
            val filter = IteratedQuicksilverGL()
            filter.setArg("source", source)
            // source2 is the same filter as source here, so the unit-1 texture comes from the same
            // input.
            filter.setArg("source2", source)
            filter.setArg("intensity", intensity)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            // Model scale is fixed at 1 here; only the four-argument factory takes a scale from
            // the caller.
            filter.setArg("model_scale", 1f)
            filter.setArg("model_angle", 0f)
            filter.setArg("phase", 0f)
            filter.setArg("count", 10)
            filter.initLocusFields()
            return filter
        }

        @JvmStatic
        fun create(source: Filter?,
                   source2: Filter?,
                   intensity: Float): Filter {
            val filter = IteratedQuicksilverGL()
            filter.setArg("source", source)
            // The caller picks a separate second input, which completeProgram fits to the output
            // aspect.
            filter.setArg("source2", source2)
            filter.setArg("intensity", intensity)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_scale", 1f)
            filter.setArg("model_angle", 0f)
            filter.setArg("phase", 0f)
            filter.setArg("count", 10)
            return filter
        }

        @JvmStatic
        fun create(source: Filter?,
                   source2: Filter?,
                   intensity: Float,
                   scale: Float): Filter {
            val filter = IteratedQuicksilverGL()
            filter.setArg("source", source)
            filter.setArg("source2", source2)
            filter.setArg("intensity", intensity)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            // Only factory that lets the caller choose model_scale.
            filter.setArg("model_scale", scale)
            filter.setArg("model_angle", 0f)
            filter.setArg("phase", 0f)
            filter.setArg("count", 10)
            return filter
        }

        /**
         * Class.toString form, for example "class
         * com.bravotec.paplib.filter.glitch.IteratedQuicksilverGL".
         */
        val TAG = IteratedQuicksilverGL::class.java.toString()

        /**
         * Created once when the companion initialises, and shared by every instance through
         * getProgramUid.
         */
        internal var uid = GLUtilities.generateUid()
    }
}
