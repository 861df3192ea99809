/*
 * A blur filter that runs as two GL shader passes through a multi-pass handler. Pass 0 loads the
 * raw resource "blur_quasi_gaussian_v" and pass 1 loads "blur_quasi_gaussian_h". Each pass uses
 * its own program uid. The handler reads the intensity arg once, at pass 0, and that value decides
 * whether any pass runs. completeProgram passes the same intensity to the shader as u_Intensity.
 * create builds a ready instance with its source and intensity args set.
 */
package com.bravotec.paplib.filter.blur

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.io.IOException
import java.io.InputStream
import java.util.HashMap

class GaussianBlurTwoPass : ImageGeomTransformGL() {

    companion object {

        /**
         * One uid per pass, generated when the class loads, so the program for pass 0 and the
         * program for pass 1 are keyed apart.
         */
        internal var uid : Long = GLUtilities.generateUid()
        internal var uid2 : Long = GLUtilities.generateUid()

        val TAG: String = GaussianBlurTwoPass::class.java.toString()

        @JvmStatic
        fun create(source: Filter?, intensity: Float): Filter {
            val filter = GaussianBlurTwoPass()
            filter.setArg("source", source)
            filter.setArg("intensity", intensity)
            return filter
        }
    }

    override fun getName(): String = "blur_quasi_gaussian_2pass"

    override fun getProgramFileName(): String = "blur_quasi_gaussian_v"

    override fun isIntensityBlendable(): Boolean = true

    override fun getPassHandler(): ImageTransformGL.MultiPassHandler{
        return object : ImageTransformGL.MultiPassHandler() {

            /**
             * Stored at pass 0, so later passes reuse that value instead of reading the args
             * again.
             */
            var intensity: Float = 0.0f

            override fun passReady(args: HashMap<String, Value>): Boolean {
                if (pass == 0)
                    intensity = getFloat("intensity", args, 0.0f)
                // An intensity of exactly 0 stops every pass. Otherwise only passes 0 and 1 are
                // ready; for example, intensity 0.5 gives ready at pass 0 and pass 1, and not
                // ready at pass 2.
                return intensity != 0.0f && pass <= 1
            }

            override fun getProgramString(args: HashMap<String, Value>, evalContext: EvalContext): String {
                try {
                    val inputStream : InputStream
                    // Any pass other than 0 gets the "_h" resource.
                    if (pass == 0) {
                        inputStream = evalContext.context.resources.openRawResource(
                                evalContext.context.resources.getIdentifier("blur_quasi_gaussian_v", "raw", evalContext.context.packageName))
                    }
                    else {
                        inputStream = evalContext.context.resources.openRawResource(
                                evalContext.context.resources.getIdentifier("blur_quasi_gaussian_h", "raw", evalContext.context.packageName))
                    }
                    return GLUtilities.getCodeFromInputStream(inputStream, evalContext)
                } catch (e: IOException) {
                    // The IOException is swapped for an unchecked exception that names the filter,
                    // so callers need no checked handling.
                    throw RuntimeException("Could not load shader program for $name")
                }

            }

            /**
             * Must pick the same pass split as getProgramString, so each uid stays tied to one
             * shader source.
             */
            override fun getProgramUid(args: HashMap<String, Value>): Long {
                return if (pass == 0) {
                    uid
                } else {
                    uid2
                }
            }
        }
    }

    /**
     * Outside the handler the filter reports the first pass's uid.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }

    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        // The intensity defaults to 0 when the arg is absent.
        program.add("u_Intensity", 21, getFloat("intensity", args, 0.0f))
    }

    override fun copy(): Filter {
        val copy = GaussianBlurTwoPass()
        copyChildren(copy)
        return copy
    }

}
