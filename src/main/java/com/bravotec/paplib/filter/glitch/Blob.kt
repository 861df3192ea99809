/*
 * Configures the glitch_blob shader. completeProgram reads thirteen effect args and three
 * transform args, then adds each as a named uniform. The factory writes defaults for all of them
 * except lowres_color_bleed, which falls back to 0 on read. Besides the model and view placement
 * kept by ImageGeomTransformGL, a separate offset_x/offset_y/scale triple is turned into its own
 * matrix. For this filter the model transform is not inverted and texture mirroring is off.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.util.HashMap

import kotlin.jvm.JvmStatic

class Blob : ImageGeomTransformGL() {
    override fun getName(): String {
        return "glitch_blob"
    }

    override fun getProgramFileName(): String {
        return "glitch_blob"
    }

    /**
     * Returns the single class-wide uid, so every Blob instance shares one program id whatever its
     * args are.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun doInverseModelTransform(): Boolean {
        return false
    }

    override fun mirrorTexture(): Boolean {
        return false
    }

    override fun copy(): Filter {
        val filter = Blob()
        copyChildren(filter)
        return filter
    }

    @Throws(EvalException::class)
    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram,
        args: HashMap<String, Value>,
        outWidth: Float,
        outHeight: Float,
        evalContext: EvalContext
    ) {
        // Each getter returns its third argument when the key is absent. Count falls back to 1 and
        // the colours to white and black; the other args read here fall back to 0.
        val mode = getFloat("mode", args, 0f)
        val mode2 = getFloat("mode2", args, 0f)
        val count = getInt("count", args, 1)
        val intensity = getFloat("intensity", args, 0f)
        val shadows = getFloat("shadows", args, 0f)
        val distortion = getFloat("distortion", args, 0f)
        val lowresColorBleed = getFloat("lowres_color_bleed", args, 0f)
        val regularity = getFloat("regularity", args, 0f)
        val power = getFloat("POWER", args, 0f)
        val randomSeed = getFloat("random_seed", args, 0f)
        val balance = getFloat("balance", args, 0f)
        // colorToFloat4 converts the stored colour int before it is added as u_Color1 and
        // u_Color2.
        val color1 = colorToFloat4(getInt("color1", args, Color.WHITE))
        val color2 = colorToFloat4(getInt("color2", args, Color.BLACK))

        program.add("u_Mode", 21, mode)
        program.add("u_Mode2", 21, mode2)
        program.add("u_Count", 10, count)
        program.add("u_Intensity", 21, intensity)
        program.add("u_Shadows", 21, shadows)
        program.add("u_Distortion", 21, distortion)
        // The lowres_color_bleed arg is sent under the uniform name u_Pixelation, so the arg key
        // and the shader name differ.
        program.add("u_Pixelation", 21, lowresColorBleed)
        program.add("u_Regularity", 21, regularity)
        // The key is the upper-case POWER, matching what create writes.
        program.add("u_Power", 21, power)
        program.add("u_Seed", 21, randomSeed)
        program.add("u_Balance", 21, balance)
        program.add("u_Color1", 24, color1)
        program.add("u_Color2", 24, color2)

        // These three args feed a transform kept apart from the model_* and view_* args.
        // getTransform always gets rotation 0, so only offset and scale vary, and its matrix array
        // is sent as u_GlitchTransform.
        val offsetX = getFloat("offset_x", args, 0f)
        val offsetY = getFloat("offset_y", args, 0f)
        val scale = getFloat("scale", args, 1f)
        program.add(
            "u_GlitchTransform",
            33,
            ImageTransformGL.getTransform(offsetX, offsetY, scale, 0f).array
        )

    }

    companion object {
        internal var uid = GLUtilities.generateUid()

        val TAG = Blob::class.java.toString()

        /**
         * @param source    Source image filter
         */
        @JvmStatic
        fun create(
            source: Filter?,
            tx: Float, ty: Float, scale: Float, count: Int, mode: Float, balance: Float
        ): Filter {
            val blob = Blob()
            blob.setArg("source", source)
            // Intensity is fixed at 50 and regularity at 100 whatever the caller wants. Only
            // placement, count, mode and balance come from the parameters.
            blob.setArg("intensity", 50f)
            blob.setArg("balance", balance)
            blob.setArg("shadows", 0f)
            blob.setArg("model_x", tx)
            blob.setArg("model_y", ty)
            blob.setArg("model_scale", scale)
            blob.setArg("model_angle", 0f)
            blob.setArg("view_x", 0f)
            blob.setArg("view_y", 0f)
            blob.setArg("view_scale", 1f)
            blob.setArg("view_angle", 0f)
            blob.setArg("mode", mode)
            blob.setArg("mode2", 0f)
            blob.setArg("random_seed", 0f)
            blob.setArg("count", count)
            blob.setArg("POWER", 1f)
            blob.setArg("distortion", 0f)
            blob.setArg("regularity", 100f)
            blob.setArg("offset_x", 0f)
            blob.setArg("offset_y", 0f)
            blob.setArg("scale", 1f)

            blob.setArg("color1", Color.WHITE)
            blob.setArg("color2", Color.BLACK)

            // initLocusFields runs last, once every arg, including the model and view ones, has
            // been written.
            blob.initLocusFields()
            return blob
        }
    }

}
