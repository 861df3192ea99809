/*
 * Sets up a GL colour adjustment with brightness, saturation, contrast, hue and vignetting
 * uniforms for "color_adjustments", plus an optional blurred vignette and an optional bitmap blur.
 * The pass handler reads blur_vignetting on pass 0. When that value is zero it runs one pass;
 * otherwise it runs a "color_blurv" pass first and then a second pass with "color_adjustments",
 * and each pass gets its own shader and id. Because passReady caches the value on pass 0, it must
 * run before getProgramString and getProgramUid in each pass. After rendering, postProcess blurs
 * the resulting bitmap when the blur argument is positive.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Bitmap

import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.Bitmaps
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities

import java.io.IOException
import java.util.HashMap
import kotlin.math.min

class ColorAdjustGL2 : ImageGeomTransformGL() {

    override fun getName(): String {
        return "color_adjust_gl"
    }

    override fun getProgramFileName(): String {
        return "color_adjustments"
    }

    /**
     * This single-pass id is always uid; the pass handler below overrides the choice per pass.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uid
    }


    override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        val brightness = getFloat("brightness", args, 0.0f)
        // Brightness is a percentage, so 50 becomes 0.5.
        program.add("u_Brightness", 21, brightness / 100.0f)
        val saturation = getFloat("saturation", args, 0.0f)
        // Negative values map linearly, so -100 gives 0 and -50 gives 0.5. Positive values grow
        // quadratically, so 50 gives 1 + 2500/1000 = 3.5 and 100 gives 11; 0 gives 1.
        program.add("u_Saturation", 21, if (saturation < 0)
            (saturation + 100) / 100.0f
        else
            1 + saturation * saturation / 1000)
        val contrast = getFloat("contrast", args, 0.0f)
        // Contrast uses the same two-branch mapping as saturation, so -50 gives 0.5 and 30 gives
        // 1.9.
        program.add("u_Contrast", 21, if (contrast < 0)
            (contrast + 100) / 100.0f
        else
            1 + contrast * contrast / 1000)
        val hue = getFloat("hue", args, 0.0f)
        // Hue is passed on unscaled, unlike the percentage arguments.
        program.add("u_HueShift", 21, hue)
        val vignetting = getFloat("vignetting", args, 0.0f)
        program.add("u_Vignetting", 21, vignetting / 100.0f)
        // min caps the value at 100 but leaves negative values unchanged.
        val blurVignetting = min(getFloat("blur_vignetting", args, 0.0f), 100f)
        program.add("u_BlurVignetting", 21, blurVignetting / 100.0f)
        val x = getFloat("x", args, 0.0f)
        val y = getFloat("y", args, 0.0f)
        val blur = min(getFloat("blur", args, 0.0f), 100f)
    }

    /**
     * A null bitmap yields null, and a blur of zero or less returns the source unchanged.
     */
    override fun postProcess(task: Task?, source: Bitmap?, args: HashMap<String, Value>, evalContext: EvalContext): Bitmap? {
        if (source == null) {
            return null
        }
        val blurRadius = min(getFloat("blur", args, 0.0f), 100f)
        if (blurRadius > 0) {
            // Blur radius scales with the bitmap size
            val byResolution = (source.width + source.height) / 4 * blurRadius * blurRadius * 0.0001f
            return Bitmaps.rsAndResizeBlur(source, byResolution)
        }
        return source
    }

    override fun getPassHandler(): ImageTransformGL.MultiPassHandler {
        return object: ImageTransformGL.MultiPassHandler() {

            /**
             * Holds blur_vignetting capped at 100 and divided by 100; it is set on pass 0 and
             * reused by the later methods and passes.
             */
            var blurVignetting = 0f

            override fun passReady(args: HashMap<String, Value>): Boolean {
                if (pass == 0) {
                    // The value is read only on pass 0, so a later pass keeps the same pass count
                    // and shader choice even if the arguments change.
                    blurVignetting = min(getFloat("blur_vignetting", args, 0.0f), 100f)/100f
                }
                // With no blur vignetting only pass 0 is ready; otherwise passes 0 and 1 are, for
                // example 0 and 1 give true and 2 gives false.
                return if(blurVignetting == 0f) pass == 0 else pass <= 1
            }

            override fun getProgramString(args: HashMap<String, Value>, evalContext: EvalContext): String {

                // Shaders are looked up by raw resource name in the app package; only the first
                // pass of a blur-vignetting run uses color_blurv.
                val inputStream = if(blurVignetting != 0f && pass == 0)
                        evalContext.context.resources.openRawResource(
                                evalContext.context.resources.getIdentifier("color_blurv", "raw", evalContext.context.packageName))
                    else
                        evalContext.context.resources.openRawResource(
                                evalContext.context.resources.getIdentifier("color_adjustments", "raw", evalContext.context.packageName))

                try {
                    val programString = GLUtilities.getCodeFromInputStream(inputStream, evalContext)
                    return programString
                } catch (ex: IOException) {
                    throw RuntimeException("Could not load shader program for " + name)
                }
            }

            override fun getProgramUid(args: HashMap<String, Value>): Long {
                // This mirrors the shader choice in getProgramString: uid2 goes with color_blurv
                // on pass 0, and uid with color_adjustments otherwise.
                return if(blurVignetting != 0f && pass != 1) uid2 else uid
            }

            override fun endPass(args: HashMap<String, Value>) {
                // Advancing the counter is what lets passReady stop after the last pass.
                pass++
            }
        }

    }

    override fun copy(): Filter {
        val copy = ColorAdjustGL2()
        copyChildren(copy)
        return copy
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    override fun supplyInverseModelTransform(): Boolean {
        return true
    }

    companion object {

        /**
         * Every numeric argument is wrapped in Constant; tx and ty become the model offset, and
         * the scale is fixed at 1.
         */
        @JvmStatic fun create(source: Filter?, tx: Float, ty: Float,
                              brightness: Float, contrast: Float, saturation: Float,
                              hue: Float, vignetting: Float, blurVignetting: Float, blur: Float): Filter {
            val gl = ColorAdjustGL2()
            gl.setArg("source", source)
            gl.setArg("model_scale", Constant(1.0f))
            gl.setArg("model_x", Constant(tx))
            gl.setArg("model_y", Constant(ty))
            gl.setArg("brightness", Constant(brightness))
            gl.setArg("contrast", Constant(contrast))
            gl.setArg("saturation", Constant(saturation))
            gl.setArg("hue", Constant(hue))
            gl.setArg("vignetting", Constant(vignetting))
            gl.setArg("blur_vignetting", Constant(blurVignetting))
            gl.setArg("blur", Constant(blur))
            return gl
        }

        /**
         * uid identifies the color_adjustments program and uid2 the color_blurv pass; both are
         * shared by all instances.
         */
        internal var uid = GLUtilities.generateUid()
        internal var uid2 = GLUtilities.generateUid()

        val TAG = ColorAdjustGL2::class.java.toString()
    }
}
