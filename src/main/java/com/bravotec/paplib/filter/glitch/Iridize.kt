/*
 * Per-pixel GL color filter that runs the "glitch_color_iridize" shader program. When the program
 * is built, completeProgram reads balance, intensity, mode and mode2 from the argument map, uses a
 * default for any missing key, and adds each value as a uniform. An optional second bitmap is
 * bound to texture unit 1 with a transform that fits it to the output aspect. The companion
 * factories only fill the argument map and then call initLocusFields, and all instances share one
 * class-wide program uid.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class Iridize : ImagePerPixelTransformGL() {

    override fun getProgramFileName(): String = "glitch_color_iridize"

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        // The id comes from the companion and ignores args, so every Iridize reports the same
        // program uid whatever its settings.
        return uid
    }

    override fun getName(): String? = "glitch_color_iridize"

    override fun isIntensityBlendable(): Boolean = true

    @Throws(EvalException::class)
    public override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                                        args: HashMap<String, Value>,
                                        outWidth: Float,
                                        outHeight: Float,
                                        evalContext: EvalContext) {
        program.add("u_Balance", 21, Filter.getFloat("balance", args, 0f))
        // A missing intensity falls back to the base class's defaultIntensity rather than zero.
        program.add("u_Intensity", 21, Filter.getFloat("intensity", args, defaultIntensity))
        // Missing mode keys give 0, which differs from the 300 that the two shorter companion
        // factories store.
        program.add("u_Mode", 21, Filter.getFloat("mode", args, 0f))
        program.add("u_Mode2", 21, Filter.getFloat("mode2", args, 0f))


        val bitmap2 = Filter.getBitmap("source2", args, null)
        if (bitmap2 != null) {
            // Aspect of the second image: 1920 by 1080 gives about 1.78. The fit transform maps it
            // onto the output's outWidth / outHeight aspect before the image is bound to unit 1.
            val aspect2 = bitmap2.width.toFloat() / bitmap2.height.toFloat()
            program.addTexture(1,
                    bitmap2,
                    ImageTransformGL.getFitTransform(aspect2,
                            outWidth / outHeight,
                            0f,
                            0f,
                            1f,
                            0f).array)
        } else {
            // no second source: all-zero texture transform
            program.add("u_Tex1Transform", 33, floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f))
        }
    }

    /**
     * Builds a fresh instance and passes it to copyChildren. Iridize itself holds no instance
     * fields to copy.
     */
    override fun copy(): Filter {
        val filter = Iridize()
        copyChildren(filter)
        return filter
    }

    companion object {
        @JvmStatic
        fun create(source: Filter?,
                   intensity: Float,
                   balance: Float): Filter {
            // Single-source variant: source2 is never set, so completeProgram takes the branch
            // without a second texture.
            val iridize = Iridize()
            iridize.setArg("source", source)
            iridize.setArg("intensity", intensity)
            iridize.setArg("balance", balance)
            iridize.setArg("mode", 300f)
            iridize.setArg("mode2", 300f)
            iridize.initLocusFields()
            return iridize
        }

        @JvmStatic
        fun create(source: Filter?,
                   source2: Filter?,
                   intensity: Float,
                   balance: Float): Filter {
            // Same as the single-source factory, but it also stores source2, which completeProgram
            // reads back as a bitmap.
            val iridize = Iridize()
            iridize.setArg("source", source)
            iridize.setArg("source2", source2)
            iridize.setArg("intensity", intensity)
            iridize.setArg("balance", balance)
            iridize.setArg("mode", 300f)
            iridize.setArg("mode2", 300f)
            iridize.initLocusFields()
            return iridize
        }

        @JvmStatic
        fun create(source: Filter?,
                   source2: Filter?,
                   intensity: Float,
                   balance: Float,
                   mode: Float,
                   mode2: Float): Filter {
            // Only overload that lets callers pick mode and mode2 instead of the fixed 300.
            val iridize = Iridize()
            iridize.setArg("source", source)
            iridize.setArg("source2", source2)
            iridize.setArg("intensity", intensity)
            iridize.setArg("balance", balance)
            iridize.setArg("mode", mode)
            iridize.setArg("mode2", mode2)
            iridize.initLocusFields()
            return iridize
        }

        /**
         * Class.toString form, for example "class com.bravotec.paplib.filter.glitch.Iridize".
         */
        val TAG = Iridize::class.java.toString()

        /**
         * Generated once when the companion is initialised. Being an internal var, code in the
         * same module can replace it.
         */
        internal var uid = GLUtilities.generateUid()
    }
}
