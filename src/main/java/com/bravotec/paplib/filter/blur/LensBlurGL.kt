/*
 * Builds a two-pass blur shader filter. Its pass handler loads a vertical shader resource for pass
 * 0 and a horizontal one for pass 1, gives each its own program id, and runs neither pass when the
 * radius is zero. completeProgram sets the uniforms, combining model position, angle, scale and an
 * aspect exponent into one 3x3 matrix that is inverted before upload. The create factory sets
 * every argument that completeProgram reads, so a filter built there never uses its fallbacks.
 */
package com.bravotec.paplib.filter.blur

import android.renderscript.Matrix3f

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.io.IOException
import java.io.InputStream
import java.util.HashMap

import kotlin.math.pow

class LensBlurGL : ImageGeomTransformGL() {

    override fun getName(): String = "blur_lens"

    override fun getProgramFileName(): String = "blur_lens_v"

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun doInverseModelTransform(): Boolean {
        return true
    }

    /**
     * Returns the same id that the pass handler below returns for pass 0.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    // Two passes: vertical shader first, then horizontal
    override fun getPassHandler(): MultiPassHandler {
        return object : MultiPassHandler() {
            /**
             * The radius is read on pass 0 and kept in the handler, so later passes reuse it; a
             * handler must see pass 0 before pass 1.
             */
            var radius: Float = 0f

            @Throws(EvalException::class)
            override fun passReady(args: HashMap<String, Value>): Boolean {
                if (pass == 0) {
                    radius = getFloat("radius", args, 0.0f)
                }
                // A zero radius makes even pass 0 not ready; otherwise passes 0 and 1 are ready
                // and pass 2 is not, which gives two passes.
                return if (radius == 0.0f) false else pass <= 1
            }

            override fun getProgramString(args: HashMap<String, Value>, evalContext: EvalContext): String {
                val inputStream: InputStream
                // Pass 0 reads the raw resource blur_lens_v and every later pass reads
                // blur_lens_h, each looked up by name in the app package.
                if (pass == 0) {
                    inputStream = evalContext.context!!.resources
                        .openRawResource(evalContext.context!!.resources
                            .getIdentifier("blur_lens_v", "raw", evalContext.context!!.packageName))
                } else {
                    inputStream = evalContext.context!!.resources
                        .openRawResource(evalContext.context!!.resources
                            .getIdentifier("blur_lens_h", "raw", evalContext.context!!.packageName))
                }
                // A read failure is rethrown as an unchecked RuntimeException naming the filter,
                // not as an EvalException.
                try {
                    return GLUtilities.getCodeFromInputStream(inputStream, evalContext)
                } catch (ex: IOException) {
                    throw RuntimeException("Could not load shader program for $name")
                }

            }

            override fun getProgramUid(args: HashMap<String, Value>): Long {
                // Separate ids keep the vertical and horizontal programs apart.
                return if (pass == 0) uid else uid2
            }
        }
    }

    @Throws(EvalException::class)
    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        program.add("u_Intensity", 21, getFloat("radius", args, 0f))
        program.add("u_Vignetting", 21, getFloat("vignetting", args, 0f))
        program.add("u_Hardness", 21, getFloat("hardness", args, 0f))
        // The aspect argument is an exponent of 1.05: 0 gives 1, 10 gives about 1.63, and negative
        // values give ratios below 1.
        val aspectRatio = (1.05.pow(getFloat("sub_aspect_ratio", args, 0f).toDouble())).toFloat()
        val tmx = getFloat("model_x", args, 0f)
        val tmy = getFloat("model_y", args, 0f)
        val mscale = getFloat("model_scale", args, 1f)
        val mangle = getFloat("model_angle", args, 0f)
        var modelMatrix = Matrix3f()
        modelMatrix.translate(tmx, tmy)
        // The angle arrives in radians and is converted to degrees for Matrix3f.rotate; a zero
        // angle skips the rotation.
        if (mangle != 0f) {
            modelMatrix.rotate(mangle * 180 / Math.PI.toFloat())
        }
        // The X and Y scales average to model_scale. With scale 1 and aspect 1.63, X is 2 * 1.63 /
        // 2.63, about 1.24, and Y is 1.24 / 1.63, about 0.76.
        val scaleX = mscale * 2 * aspectRatio / (1 + aspectRatio)
        modelMatrix.scale(scaleX, scaleX / aspectRatio)
        // doInverseModelTransform is true for this class, so the uploaded matrix is always the
        // inverse of the translate-rotate-scale matrix.
        if (doInverseModelTransform()) {
            modelMatrix = ImageTransformGL.inverse(modelMatrix)
        }
        program.add("u_ModelTransform", 33, modelMatrix.array)
    }

    override fun copy(): Filter {
        val copy = LensBlurGL()
        copyChildren(copy)
        return copy
    }

    companion object {

        /**
         * The ids are made once in the companion and shared by all instances; uid2 is used only
         * for the horizontal pass.
         */
        internal var uid = GLUtilities.generateUid()
        internal var uid2 = GLUtilities.generateUid()
        val TAG = LensBlurGL::class.java.toString()

        @JvmStatic
        fun create(source: Filter, radius: Float, scale: Float): Filter {
            val filter = LensBlurGL()
            filter.setArg("source", source)
            filter.setArg("radius", radius)
            filter.setArg("vignetting", 30f)
            filter.setArg("hardness", 0f)
            filter.setArg("model_x", 0f)
            filter.setArg("model_y", 0f)
            filter.setArg("model_angle", 0f)
            filter.setArg("model_scale", scale)
            filter.setArg("sub_aspect_ratio", 0f)
            return filter
        }
    }
}
