/*
 * Blurs a bitmap on the GPU with a separable quasi Gaussian shader. The pixel radius grows with
 * the square of the user's blur value and with the image size. eval picks the radius argument,
 * calibrates it and hands it to resizeAndBlur. resizeAndBlur either blurs once or splits a large
 * radius into a full-size blur, a blur on a downscaled copy and a blur of what remains after
 * upscaling. Each blur builds programs with prepareProgram and runs them with
 * GLFrameBufferWorker.runProgram3, and checkResult turns any worker failure into an exception.
 */
package com.bravotec.paplib.filter.blur

import android.graphics.Bitmap

import com.bravotec.gui.FluidSelector
import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.engine.TaskCanceledException
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.Bitmaps
import com.bravotec.util.Chrono
import com.bravotec.util.Crash
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLFrameBufferWorker.DefaultProgram
import com.bravotec.util.GLUtilities
import com.bravotec.util.Generator
import com.bravotec.util.Log

import java.util.HashMap

import kotlin.jvm.JvmStatic

/**
 * Two pass (vertical then horizontal) quasi Gaussian blur.
 * - small radii are blurred in one step. Larger radii are done in three steps: a light blur at full
 * size, a blur on a downscaled copy, then a blur of the remaining radius after scaling back up.
 *
 * Within a step the vertical pass renders to a texture which the horizontal pass reads and renders
 * back to a bitmap.
 */
class GaussianBlurTwoPass3 : ImageTransformGL() {

    /**
     * Gates only the Chrono timing output; the "@@@" debug lines in eval and resizeAndBlur are
     * logged whatever its value.
     */
    override var LOG = false

    /**
     * Builds one pass whose shader source is read from the named program file through the
     * Generator. The bitmap is bound as texture 0. intensity goes straight into u_Intensity, and
     * callers here pass the height-normalised radius, not the user's slider value.
     */
    fun prepareProgram(evalContext:EvalContext, prog: String, uid:Long, current: Bitmap?, intensity:Float, inWidth:Int, inHeight:Int,
                                 outWidth:Int, outHeight: Int): DefaultProgram {
        val shader = Generator<String> { getProgramStringFromFile(evalContext, prog) }
        val program = DefaultProgram(shader)
        program.setUid(uid)
        // output size
        val fragmentWidth: Float = outWidth.toFloat()
        val fragmentHeight: Float = outHeight.toFloat()
        program.add("u_outDim", 22, floatArrayOf(fragmentWidth, fragmentHeight))
        // gl (clip) coords to view port
        val viewTransform = ImageTransformGL.getTransform(0f, 0f, 1f, 0f).array
        program.add("u_ViewTransform", 33, viewTransform)
        // image aspect ratios
        val currentAR = inWidth.toFloat() / inHeight.toFloat()
        val previewAR = fragmentWidth / fragmentHeight

        if (current != null) {
            // The fit transform maps the input aspect ratio onto the output one; with a null
            // bitmap the program gets no texture 0 at all.
            val transform = ImageTransformGL.getFitTransform(currentAR, previewAR, 0f, 0f, 1f, 0f).array
            program.addTexture(0, current, transform)
        }
        program.add("u_AspectRatio", 21, previewAR)
        program.add("u_Intensity", 21, intensity)
        return program
    }

    /**
     * Same setup as the bitmap overload, but the source is an existing GL texture id. In
     * blurRadius it comes from the vertical pass run in TEXTURE mode, so that intermediate never
     * has to be turned into a bitmap.
     */
    fun prepareProgram(evalContext: EvalContext, prog: String, uid:Long, textureId: Int, intensity:Float, inWidth:Int, inHeight:Int,
                                 outWidth:Int, outHeight: Int): DefaultProgram {
        val shader = Generator<String> { getProgramStringFromFile(evalContext, prog) }
        val program = DefaultProgram(shader)
        program.setUid(uid)
        // set output size
        val fragmentWidth: Float = outWidth.toFloat()
        val fragmentHeight: Float = outHeight.toFloat()
        program.add("u_outDim", 22, floatArrayOf(fragmentWidth, fragmentHeight))
        // gl (clip) coords to view port
        val viewTransform = ImageTransformGL.getTransform(0f, 0f, 1f, 0f).array
        program.add("u_ViewTransform", 33, viewTransform)
        // texture to blur
        val currentAR = inWidth.toFloat() / inHeight.toFloat()
        val previewAR = fragmentWidth / fragmentHeight
        val transform = ImageTransformGL.getFitTransform(currentAR, previewAR, 0f, 0f, 1f, 0f).array
        // transform texture coord
        program.addInMemTextureWithDeleteAfterUse(0, textureId, transform, outWidth, outHeight)
        program.add("u_AspectRatio", 21, previewAR)
        program.add("u_Intensity", 21, intensity)
        return program
    }

    override fun eval(task: Task?, source: Bitmap?, sx: Float, sy: Float, args: HashMap<String, Value>, sha1sig: String, evalContext: EvalContext): Bitmap {
        // With no source there is nothing to blur, so evaluation fails instead of returning an
        // empty bitmap.
        if (source == null) throw EvalException()

        // find time elapsed since a parameter changed
        val elapsed = System.currentTimeMillis() - FluidSelector.timeOfLastValueChange
        val defaultTileSize = tileSize

        // if parameter recently changed speed up a bit using lower res tiles
        val defaultTiledProductionSize = if (elapsed <= 2000) defaultTileSize / 2 else defaultTileSize

        // Precedence is radius over blur over intensity, and intensity defaults to 0. For example,
        // createWithRadius sets only radius, which then wins.
        var b = Filter.getFloat("intensity", args, 0f)
        b = Filter.getFloat("blur", args, b)
        val radius = Filter.getFloat("radius", args, b)
        // A zero radius returns the source bitmap itself, not a copy; negative values skip
        // calibration below and pass through unchanged.
        if (radius == 0f) {
            return source
        }

        if (LOG) Log.d(TAG, "GLTIME --------------------------------")
        var chrono: Chrono? = null
        if (LOG) {
            chrono = Chrono("MultipassBlur")
            chrono.setPrefix("GLTIME ")
        }
        // The GL worker is started here, before resizeAndBlur runs any program.
        GLFrameBufferWorker.start(evalContext.context)

        val inWidth = source.width
        val inHeight = source.height
        val outWidth = source.width
        // Output size equals input size, so every blur keeps the source size except the middle
        // step on the downscaled copy.
        val outHeight = source.height

        // calibrate blur slider on desired average blur, increase the amount to balance
        // the 2 passes and 3 steps, to get a similar effect to a higher quality single pass shader with high LOD
        // first calibrate step, give a better blur at small radius level

        var dest = radius
        // Small values are lifted: 4 becomes 8, and 10 gives 12.5 from both branches. 20 becomes
        // 20, so the curve joins the unchanged values above 20 without a jump.
        if (radius > 0 && radius <= 10) {
            dest = 5f + radius * .75f
        } else if (radius > 10 && radius <= 20) {
            dest = 12.5f + (radius - 10) * .75f
        }
        val targetRadius = dest
        // Integer (width + height) / 4. For a 1000x1000 source it is 500, so a calibrated radius
        // of 20 gives 500 * 400 * 0.0001 = 20 pixels and 40 gives 80 pixels.
        val LOD = (outWidth + outHeight) / 4
        val blurInPixels = LOD * targetRadius * targetRadius * .0001f

        Log.d(TAG, "@@@@@@@@@@@@@@ blur at intensity=" + radius + " width= " + outWidth + " => radius=" + blurInPixels)
        var bitmap: Bitmap? = null

        bitmap = resizeAndBlur(evalContext, source, blurInPixels, inWidth, inHeight, outWidth, outHeight, defaultTiledProductionSize)

        if (LOG) {
            chrono?.stop()
            chrono?.logAll(TAG)
        }
        return bitmap ?: throw EvalException()
    }

    /**
     * Splits a pixel radius into blurs that each stay within blurRadiusMax, using a downscaled
     * copy to cover most of a large radius cheaply.
     */
    fun resizeAndBlur(evalContext: EvalContext,
                      source: Bitmap,
                      radius: Float,
                      inWidth: Int,
                      inHeight: Int,
                      outWidth: Int,
                      outHeight: Int,
                      tileSize: Int): Bitmap {
        // Below 40 pixels a single vertical plus horizontal blur at full size is enough.
        if (radius < 40f) {
            Log.d(TAG, "@@@@@@@@@@@@@@ blur at radius=" + radius + " in one (x2) pass")
            return blurRadius(evalContext, source, radius, inWidth, inHeight, outWidth, outHeight, tileSize)
        } else {
            Log.d(TAG, "@@@@@@@@@@@@@@ blur at radius=" + radius + " in 3 (x2) passes")
        }
        val blurRadiusMax = 25f
        var bitmap: Bitmap
        // About 6 pixels are held back here and end up, after rounding, in the final blur after
        // upscaling.
        var minRadius = radius - 6f

        // number of downscale steps, at least 2
        val iterations = Math.max(2.0, Math.ceil((minRadius / blurRadiusMax).toDouble())).toInt()

        // first pass on the original image
        val firstRadius = Math.min(blurRadiusMax, iterations.toFloat())
        // In the radius 80 example the first full-size blur uses min(25, 3) = 3.
        bitmap = blurRadius(evalContext, source, firstRadius, inWidth, inHeight, inWidth, inHeight, tileSize)

        // now scale the blur down so that we can blur the rest at a smaller radius
        val scaleWidth = Math.round(bitmap.width / iterations.toFloat())
        // Scaled sizes are rounded: a 1000-pixel side divided by 3 becomes 333.
        val scaleHeight = Math.round(bitmap.height / iterations.toFloat())
        // A radius r on the 1/iterations copy covers about iterations * r pixels at full size, so
        // the remainder is divided by iterations. In the example, (74 - 3) / 3 = 23.67 rounds to
        // 24.
        minRadius = (minRadius - firstRadius) / iterations
        var roundRadius = Math.round(minRadius)
        minRadius = roundRadius.toFloat()
        // scale the image by 1/iterations, then blur it at minRadius
        bitmap = Bitmaps.scale(bitmap, scaleWidth, scaleHeight)
        // If rounding leaves less than one pixel, the copy is only scaled down and back up, with
        // no blur in between.
        if (minRadius >= 1) {
            bitmap = blurRadius(evalContext, bitmap, Math.min(blurRadiusMax, minRadius), scaleWidth, scaleHeight, scaleWidth, scaleHeight, tileSize)
        }
        bitmap = Bitmaps.scale(bitmap, outWidth, outHeight)

        // finally blur at remaining radius
        roundRadius = Math.round(radius - firstRadius - iterations * minRadius)
        val lastRadius = roundRadius.toFloat()
        // Below one pixel, the upscaled bitmap is returned with no final blur.
        if (lastRadius >= 1) {
            return blurRadius(evalContext, bitmap, Math.min(blurRadiusMax, lastRadius), scaleWidth, scaleHeight, outWidth, outHeight, tileSize)
        } else {
            return bitmap
        }

    }

    /**
     * Separable blur whose vertical result is read back as a bitmap before the horizontal pass;
     * unlike the other variants it passes radius to the shader unscaled.
     */
    private fun blur(evalContext: EvalContext, current: Bitmap, radius:Float, inWidth:Int, inHeight:Int, outWidth:Int, outHeight:Int,
                     defaultTiledProductionSize:Int): Bitmap {
        val result: GLFrameBufferWorker.Result

        var program = prepareProgram(evalContext, "blur_quasi_gaussian_v", uidV, current, radius, inWidth, inHeight, outWidth, outHeight)
        result = GLFrameBufferWorker.runProgram3(evalContext.task, this.hashCode().toString(), program, outWidth, outHeight, defaultTiledProductionSize, GLFrameBufferWorker.RunMode.BITMAP)
        checkResult(result)

        program = prepareProgram(evalContext, "blur_quasi_gaussian_h", uidH, result.bitmap, radius, inWidth, inHeight, outWidth, outHeight)
        val result2 = GLFrameBufferWorker.runProgram3(evalContext.task, this.hashCode().toString(), program, outWidth, outHeight, defaultTiledProductionSize, GLFrameBufferWorker.RunMode.BITMAP)
        checkResult(result2)

        return result2.bitmap
    }

    /**
     * Like blurRadius, but both passes run in BITMAP mode, so the vertical result becomes a bitmap
     * and is uploaded again as the horizontal pass's texture.
     */
    private fun blurRadiusAllBitmap(evalContext: EvalContext, current: Bitmap, radius:Float, inWidth:Int, inHeight:Int, outWidth:Int, outHeight:Int,
                     defaultTiledProductionSize:Int): Bitmap {
        val result: GLFrameBufferWorker.Result

        val radius1 = 400 * radius / inHeight
        var program = prepareProgram(evalContext, "blur_quasi_gaussian_v", uidV, current, radius1, inWidth, inHeight, outWidth, outHeight)
        result = GLFrameBufferWorker.runProgram3(evalContext.task, this.hashCode().toString(), program, outWidth, outHeight, defaultTiledProductionSize, GLFrameBufferWorker.RunMode.BITMAP)
        checkResult(result)

        program = prepareProgram(evalContext, "blur_quasi_gaussian_h", uidH, result.bitmap, radius1, inWidth, inHeight, outWidth, outHeight)
        val result2 = GLFrameBufferWorker.runProgram3(evalContext.task, this.hashCode().toString(), program, outWidth, outHeight, defaultTiledProductionSize, GLFrameBufferWorker.RunMode.BITMAP)
        checkResult(result2)

        return result2.bitmap
    }
    private fun blurRadius(evalContext: EvalContext, current: Bitmap, radius:Float, inWidth:Int, inHeight:Int, outWidth:Int, outHeight:Int,
                           defaultTiledProductionSize:Int): Bitmap {
        val result: GLFrameBufferWorker.Result
        // Converts pixels to shader units relative to a 400-pixel height: a radius of 20 on a
        // 1000-pixel-high input becomes 400 * 20 / 1000 = 8.
        val radius1 = 400 * radius / inHeight
        var program = prepareProgram(evalContext, "blur_quasi_gaussian_v", uidV, current, radius1, inWidth, inHeight, outWidth, outHeight)
        result = GLFrameBufferWorker.runProgram3(evalContext.task, this.hashCode().toString(), program, outWidth, outHeight, defaultTiledProductionSize, GLFrameBufferWorker.RunMode.TEXTURE)
        checkResult(result)

        // Both passes share the same normalised radius and output size; only the horizontal pass
        // is read back as a bitmap.
        program = prepareProgram(evalContext, "blur_quasi_gaussian_h", uidH, result.texId, radius1, inWidth, inHeight, outWidth, outHeight)
        val result2 = GLFrameBufferWorker.runProgram3(evalContext.task, this.hashCode().toString(), program, outWidth, outHeight, defaultTiledProductionSize, GLFrameBufferWorker.RunMode.BITMAP)
        checkResult(result2)

        return result2.bitmap
    }

    /**
     * Single-pass variant using the combined blur_quasi_gaussian shader under its own uid2, with
     * the same 400-pixel height normalisation.
     */
    private fun blurOnePassRadius(evalContext: EvalContext, current: Bitmap, radius:Float, inWidth:Int, inHeight:Int, outWidth:Int, outHeight:Int,
                           defaultTiledProductionSize:Int): Bitmap {
        val result: GLFrameBufferWorker.Result
        val program = prepareProgram(evalContext, "blur_quasi_gaussian", uid2, current, 400 * radius / inHeight, inWidth, inHeight, outWidth, outHeight)
        result = GLFrameBufferWorker.runProgram3(evalContext.task, this.hashCode().toString(), program, outWidth, outHeight, defaultTiledProductionSize, GLFrameBufferWorker.RunMode.BITMAP)
        checkResult(result)
        return result.bitmap
    }

    /**
     * Cancellation is rethrown first, so it is never reported to Crash. Other failures are logged;
     * an EvalException is rethrown as is, and anything else is replaced by a new EvalException
     * without the original attached.
     */
    private fun checkResult(result: GLFrameBufferWorker.Result) {
        if (result.throwable != null) {
            if (result.throwable is TaskCanceledException) throw result.throwable!!
            Crash.logException(result.throwable!!)
            if (result.throwable is EvalException)
                throw result.throwable!!
            throw EvalException()
        }
    }

    /**
     * Base tile size in pixels handed to runProgram3; eval halves it while a slider is moving.
     */
    open val tileSize: Int
        get() {
            return 512
        }

    /**
     * The vertical pass's uid stands for this filter's program identity.
     */
    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uidV

    }

    override fun completeProgram(program: DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
        TODO("not implemented")
    }


    override fun getName(): String {
            return "quasi_gaussian_blur_2pass3"
        }
    override fun getProgramFileName(): String {
            return "blur_quasi_gaussian2"
        }

    override fun copy(): Filter {
        // The copy starts with default state; copyChildren carries over what the base filter
        // holds.
        val ret = GaussianBlurTwoPass3()
        copyChildren(ret)
        return ret
    }
    override fun isBlendable(): Boolean {
        return true
    }
    override fun isIntensityBlendable(): Boolean {
        return false
    }

    companion object {
        internal var uidH: Long
        internal var uidV: Long
        internal var uid2: Long
        val TAG = GaussianBlurTwoPass3::class.java.toString()
        /**
         * Generated once when the companion initialises, so every instance shares the same three
         * program identities; uid2 is used only by blurOnePassRadius.
         */
        init {
            // need a and b program (v and h)
            uidH = GLUtilities.generateUid()
            uidV = GLUtilities.generateUid()
            uid2 = GLUtilities.generateUid()
        }

        /**
         * Sets blur and intensity to the same value, so eval gets the same blur whichever of the
         * two it reads; a radius argument would still override both.
         */
        @JvmStatic fun create(source: Filter, blur:Float): Filter {
            val pass = GaussianBlurTwoPass3()
            pass.setArg("source", source)
            pass.setArg("intensity", blur)
            pass.setArg("blur", blur)
            return pass

        }

        /**
         * Only intensity is set, so eval falls back to it because neither blur nor radius is
         * present.
         */
        @JvmStatic fun createWithIntensity(source: Filter, intensity:Float): Filter {
            val pass = GaussianBlurTwoPass3()
            pass.setArg("source", source)
            pass.setArg("intensity", intensity)
            return pass
        }

        /**
         * radius takes precedence over blur and intensity in eval, and still goes through the same
         * calibration and pixel conversion.
         */
        @JvmStatic fun createWithRadius(source: Filter, radius:Float): Filter {
            val pass = GaussianBlurTwoPass3()
            pass.setArg("source", source)
            pass.setArg("radius", radius)
            return pass
        }
    }


}
