/*
 * Applies colour adjustments (brightness, saturation, contrast, hue shift, vignetting and blur
 * vignetting) and an optional blur to a bitmap by running GL fragment programs through
 * GLFrameBufferWorker. eval reads and rescales the filter arguments. Unless every value is
 * neutral, it runs adjust, which is an optional blur-vignetting pass followed by the colour pass.
 * When a blur amount is set, it then passes the result to resizeAndBlur. resizeAndBlur builds
 * blurs out of blurRadius calls, each a vertical pass rendered to a texture and a horizontal pass
 * rendered to a bitmap. The GL worker must be started before any program runs, and every run
 * result goes through checkResult.
 */
package com.bravotec.paplib.filter.color

import android.graphics.Bitmap
import android.renderscript.Matrix3f
import com.bravotec.gui.FluidSelector
import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.engine.TaskCanceledException
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageTransformGL
import com.bravotec.paplib.filter.MaskBlend
import com.bravotec.paplib.filter.Value
import com.bravotec.util.Bitmaps
import com.bravotec.util.Chrono
import com.bravotec.util.Crash
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import com.bravotec.util.Generator
import com.bravotec.util.Log

/**
 * Instances keep no per-call state; the program uids live in the companion and are shared by every
 * instance.
 */
class ColorAdjustGL : ImageTransformGL() {
    /**
     * Only gates the chrono timing output in eval; the other Log.d calls in this class run
     * whatever its value.
     */
    override var LOG = false

    /**
     * Builds a program that samples one bitmap with no intensity uniform; adjust uses it for both
     * of its passes and adds its own uniforms to the returned program afterwards.
     */
    fun prepareProgram(
        evalContext: EvalContext, prog: String, uid: Long, current: Bitmap?,
        inWidth: Int, inHeight: Int, outWidth: Int, outHeight: Int
    ): GLFrameBufferWorker.DefaultProgram {
        // The program text is supplied through a Generator around getProgramStringFromFile, so the
        // same uid can be attached to it on the next line.
        val program = GLFrameBufferWorker.DefaultProgram(Generator { getProgramStringFromFile(evalContext, prog) })
        program.setUid(uid)
        val outAspect = outWidth.toFloat() / outHeight
        program.add("u_outDim", 22, floatArrayOf(outWidth.toFloat(), outHeight.toFloat()))
        program.add("u_ViewTransform", 33, ImageTransformGL.getTransform(0f, 0f, 1f, 0f).array)
        if (current != null) {
            // The fit transform maps the input aspect ratio onto the output aspect ratio; with a
            // null bitmap no texture is bound at all.
            program.addTexture(
                0, current,
                ImageTransformGL.getFitTransform(inWidth.toFloat() / inHeight, outAspect, 0f, 0f, 1f, 0f).array
            )
        }
        program.add("u_AspectRatio", 21, outAspect)
        return program
    }

    /**
     * Same as the first overload but also sets u_Intensity; blurRadius uses it for the vertical
     * pass, where intensity carries the blur strength.
     */
    fun prepareProgram(
        evalContext: EvalContext, prog: String, uid: Long, current: Bitmap?, intensity: Float,
        inWidth: Int, inHeight: Int, outWidth: Int, outHeight: Int
    ): GLFrameBufferWorker.DefaultProgram {
        val program = GLFrameBufferWorker.DefaultProgram(Generator { getProgramStringFromFile(evalContext, prog) })
        program.setUid(uid)
        val outAspect = outWidth.toFloat() / outHeight
        program.add("u_outDim", 22, floatArrayOf(outWidth.toFloat(), outHeight.toFloat()))
        program.add("u_ViewTransform", 33, ImageTransformGL.getTransform(0f, 0f, 1f, 0f).array)
        if (current != null) {
            program.addTexture(
                0, current,
                ImageTransformGL.getFitTransform(inWidth.toFloat() / inHeight, outAspect, 0f, 0f, 1f, 0f).array
            )
        }
        program.add("u_AspectRatio", 21, outAspect)
        program.add("u_Intensity", 21, intensity)
        return program
    }

    /**
     * Takes a GL texture id produced by an earlier run instead of a bitmap, so the horizontal blur
     * pass can read the vertical result without going through a Bitmap.
     */
    fun prepareProgram(
        evalContext: EvalContext, prog: String, uid: Long, textureId: Int, intensity: Float,
        inWidth: Int, inHeight: Int, outWidth: Int, outHeight: Int
    ): GLFrameBufferWorker.DefaultProgram {
        val program = GLFrameBufferWorker.DefaultProgram(Generator { getProgramStringFromFile(evalContext, prog) })
        program.setUid(uid)
        val outAspect = outWidth.toFloat() / outHeight
        program.add("u_outDim", 22, floatArrayOf(outWidth.toFloat(), outHeight.toFloat()))
        program.add("u_ViewTransform", 33, ImageTransformGL.getTransform(0f, 0f, 1f, 0f).array)
        // the texture is released once the program has used it
        program.addInMemTextureWithDeleteAfterUse(
            0, textureId,
            ImageTransformGL.getFitTransform(inWidth.toFloat() / inHeight, outAspect, 0f, 0f, 1f, 0f).array,
            outWidth, outHeight
        )
        program.add("u_AspectRatio", 21, outAspect)
        program.add("u_Intensity", 21, intensity)
        return program
    }

    /**
     * Returns the source unchanged when all colour values are neutral and blur is 0; throws
     * EvalException for a null source or a failed blur.
     */
    @Throws(EvalException::class)
    override fun eval(
        task: Task?, source: Bitmap?, sx: Float, sy: Float, args: HashMap<String, Value?>,
        sha1sig: String, evalContext: EvalContext
    ): Bitmap? {
        if (source == null) {
            throw EvalException()
        }
        val now = System.currentTimeMillis()
        val timeDelta = now - FluidSelector.timeOfLastValueChange
        // Draft mode: with the default 512 tiles, any FluidSelector value change within the last
        // 2000 ms gives 256-pixel tiles.
        val originalTileSize = getTileSize()
        var tileSize = originalTileSize
        // render in draft mode (half tile size) while values are still being changed
        if (timeDelta <= 2000L) {
            tileSize = originalTileSize / 2
        }
        val outW = source.width
        val outH = source.height
        val outAspect = outW.toFloat() / outH

        val brightness = Filter.getFloat("brightness", args, 0f)
        val brightnessUnit = brightness / 100f

        // Negative inputs scale linearly toward 0 (-50 gives 0.5, -100 gives 0); positive inputs
        // grow quadratically (50 gives 1 + 2500/1000 = 3.5), and 0 gives the neutral 1.
        var saturation: Float
        val saturationU = Filter.getFloat("saturation", args, 0f)
        if (saturationU < 0f) {
            saturation = (100 + saturationU) / 100f
        } else {
            saturation = 1 + saturationU * saturationU / 1000
        }

        // Same mapping as saturation: -20 gives 0.8, 30 gives 1.9.
        val contrast: Float
        val cT = Filter.getFloat("contrast", args, 0f)
        if (cT < 0f) {
            contrast = (100 + cT) / 100f
        } else {
            contrast = 1 + cT * cT / 1000
        }
        val hueShift = Filter.getFloat("hue", args, 0f)

        val vignetting = Filter.getFloat("vignetting", args, 0f) / 100f

        val blurVignettingU = Filter.getFloat("blur_vignetting", args, 0f)
        // Only the upper bound is capped; a negative value passes through divided by 100.
        val blurVignetting = Math.min(blurVignettingU, 100f) / 100f// capping blur vignetting at 100

        val tx = Filter.getFloat("model_x", args, 0f)
        val ty = Filter.getFloat("model_y", args, 0f)
        val tscale = Filter.getFloat("model_scale", args, 1f)
        val angle = Filter.getFloat("model_angle", args, 0f)
        val modelTransform = ImageTransformGL.getTransform(tx, ty, tscale, angle)

        val source2Mask = Filter.getBitmap("source mask", args, null)
        var invertArea = false
        var transform2Defined: Matrix3f? = null
        var blendType = 0
        // Mask settings are read only when a mask bitmap exists; otherwise transform2Defined stays
        // null, which addMask relies on because it dereferences it only for a non-null mask.
        if (source2Mask != null) {
            val tx2 = Filter.getFloat("mask_x", args, 0f)
            val ty2 = Filter.getFloat("mask_y", args, 0f)
            val tscale2 = Filter.getFloat("mask_scale", args, 1f)
            val angle2 = Filter.getFloat("mask_angle", args, 0f)
            invertArea = Filter.getBoolean("invert_area", args, false)
            val m2AspectRatio = source2Mask.width.toFloat() / source2Mask.height
            transform2Defined = ImageTransformGL.getFitTransform(m2AspectRatio, outAspect, tx2, ty2, tscale2, angle2)
            val blendTypeObj = args["blend_type"]
            // blend_type may be a name, resolved through MaskBlend.blendTypeToInt, or a raw Int;
            // any other value type falls back to 0.
            blendType = if (blendTypeObj == null) {
                0
            } else {
                if (blendTypeObj.value is String) {
                    MaskBlend.blendTypeToInt(blendTypeObj.value as String)
                } else if (blendTypeObj.value is Int) {
                    blendTypeObj.value as Int
                } else {
                    0
                }
            }
        }

        // True only when every colour value equals its neutral value (0 for the additive ones, 1
        // for saturation and contrast), so the GL passes of adjust can be skipped entirely.
        val skip =
            !(0f != brightnessUnit || 1f != saturation || 1f != contrast || 0f != hueShift || 0f != vignetting || 0f != blurVignetting)

        // GLFrameBufferWorker.start must precede adjust because adjust runs programs immediately.
        var bitmap = if (skip) source else {
            GLFrameBufferWorker.start(evalContext.context)
            adjust(
                evalContext, source,
                modelTransform, brightnessUnit, saturation, contrast, hueShift, vignetting,
                blurVignetting,
                source2Mask, blendType, invertArea, transform2Defined, outW, outH,
                outW, outH, tileSize
            )
        }

        val sBlurIntensity = Filter.getFloat("blur", args, 0f)
        // A zero blur returns here, so the blur code below always sees a non-zero value.
        if (sBlurIntensity == 0f) {
            return bitmap
        }
        if (LOG) {
            Log.d(TAG, "GLTIME --------------------------------")
        }
        var chrono: Chrono? = null
        if (LOG) {
            chrono = Chrono("MultipassBlur")
        }
        if (LOG) {
            chrono!!.setPrefix("GLTIME ")
        }

        // only need to do this graphics .start() if not done before the call to adjust
        if (skip) {
            GLFrameBufferWorker.start(evalContext.context)
        }
        // Piecewise remap: 0–10 maps linearly onto 5–12.5 (4 gives 8), and 10–20 onto 12.5–20 (14
        // gives 15.5). Negative values and values above 20 are used as given.
        var blurIntensity: Float
        if (sBlurIntensity > 0 && sBlurIntensity <= 10) {
            blurIntensity = sBlurIntensity * 0.75f + 5f
        } else if (sBlurIntensity > 10 && sBlurIntensity <= 20) {
            blurIntensity = (sBlurIntensity - 10f) * 0.75f + 12.5f
        } else {
            blurIntensity = sBlurIntensity
        }
        // (outW + outH) / 4 is integer division. For a 1000x1000 image at intensity 8 the radius
        // is 500 * 8 * 8 * 0.0001 = 3.2.
        val scale = ((outW + outH) / 4) * blurIntensity * blurIntensity * 0.0001f
        Log.d(TAG, "@@@@@@@@@@@@@@ blur at intensity=" + sBlurIntensity + " width= " + outW + " => radius=" + scale)
        bitmap =
                resizeAndBlur(evalContext, bitmap, scale, source2Mask, blendType, invertArea, transform2Defined, outW, outH, outW, outH, tileSize)
        if (LOG) {
            chrono?.stop()
            chrono?.logAll(TAG)
        }
        if (bitmap == null) {
            throw EvalException()
        }
        return bitmap
    }

    /**
     * The first pass runs only when blurVignetting is non-zero, and its bitmap becomes the input
     * of the colour pass. Both passes share the model transform, the mask settings and the tile
     * size, and both return bitmaps.
     */
    @Throws(EvalException::class)
    fun adjust(
        evalContext: EvalContext, source: Bitmap,
        modelTransform: Matrix3f, brightness: Float, saturation: Float,
        contrast: Float, hue: Float, vignetting: Float, blurVignetting: Float,
        source2Mask: Bitmap?,
        blendType: Int,
        invert: Boolean,
        maskTransform: Matrix3f?,
        inWidth: Int,
        inHeight: Int,
        outWidth: Int,
        outHeight: Int,
        tileSize: Int
    ): Bitmap {
        var firstPassBmp = source
        if (blurVignetting != 0f) {
            Log.d(TAG, "@@@@@@@@@@@@@@ ajust pass1 (blurv) with source " + source)
            val prog1 = prepareProgram(
                evalContext, "color_blurv", uidaV, source,
                inWidth, inHeight, outWidth, outHeight
            )
            // The program receives both the transform and its inverse, computed here.
            prog1.add("u_ModelTransform", 33, modelTransform.array)
            prog1.add(
                "u_InverseModelTransform", 33,
                ImageTransformGL.inverse(modelTransform).array
            )
            prog1.add("u_BlurVignetting", 21, blurVignetting)
            addMask(prog1, source2Mask, maskTransform, invert, blendType)
            val res1 = GLFrameBufferWorker.runProgram3(
                evalContext.task, Integer.toString(this.hashCode()),
                prog1, outWidth, outHeight, tileSize, GLFrameBufferWorker.RunMode.BITMAP
            )
            checkResult(res1)
            firstPassBmp = res1.bitmap!!
        }
        Log.d(TAG, "@@@@@@@@@@@@@@ ajust pass2 with source $firstPassBmp")

        val prog2 = prepareProgram(
            evalContext, "color_adjustments", uidaH, firstPassBmp,
            inWidth, inHeight, outWidth, outHeight
        )
        prog2.add("u_ModelTransform", 33, modelTransform.array)
        prog2.add(
            "u_InverseModelTransform", 33,
            ImageTransformGL.inverse(modelTransform).array
        )
        prog2.add("u_Brightness", 21, brightness)
        prog2.add("u_Saturation", 21, saturation)
        prog2.add("u_Contrast", 21, contrast)
        prog2.add("u_HueShift", 21, hue)
        prog2.add("u_Vignetting", 21, vignetting)
        prog2.add("u_BlurVignetting", 21, blurVignetting)
        addMask(prog2, source2Mask, maskTransform, invert, blendType)
        val res2 = GLFrameBufferWorker.runProgram3(
            evalContext.task,
            Integer.toString(this.hashCode()), prog2, outWidth, outHeight,
            tileSize, GLFrameBufferWorker.RunMode.BITMAP
        )
        checkResult(res2)
        return res2.bitmap!!
    }

    /**
     * Does nothing without a mask. With one, it binds the mask texture at index 8 using the fit
     * transform, so maskTransform must be non-null whenever source2Mask is.
     */
    private fun addMask(
        prog1: GLFrameBufferWorker.DefaultProgram,
        source2Mask: Bitmap?,
        transform2Defined: Matrix3f?,
        invertArea: Boolean,
        blendType: Int
    ) {
        if (source2Mask != null) {
            prog1.addTexture(8, source2Mask, transform2Defined!!.array)
            // Sends 0 when invertArea is true and 1 when it is false.
            prog1.add("u_InvertArea", 10,
                if (invertArea) 0 else 1
            )
            prog1.add("u_BlendType", 10,
                blendType
            )
        }
    }

    /**
     * Radii below 40 use a single blurRadius call. Larger ones blur at full size, downscale, blur,
     * upscale and blur once more, which keeps each blurRadius call's strength at 25 or less.
     */
    @Throws(EvalException::class)
    fun resizeAndBlur(
        evalContext: EvalContext,
        source: Bitmap,
        radius: Float,
        source2Mask: Bitmap?,
        blendType: Int,
        invert: Boolean,
        maskTransform: Matrix3f?,
        inWidth: Int,
        inHeight: Int,
        outWidth: Int,
        outHeight: Int,
        tileSize: Int
    ): Bitmap {
        if (radius < 40) {
            Log.d(TAG, "@@@@@@@@@@@@@@ blur at radius=" + radius + " in one (x2) pass")
            return blurRadius(
                evalContext, source, radius, inWidth, inHeight,
                outWidth, outHeight, tileSize
            )
        } else {
            Log.d(TAG, "@@@@@@@@@@@@@@ blur at radius=" + radius + " in 3 (x2) passes")

            // large radius: blur, downscale and blur again, upscale, then blur what is left of the radius
            val rad1 = radius - 6
            val passes = Math.max(2.0, Math.ceil((rad1 / 25).toDouble())).toInt()
            val rem1 = Math.min(25, passes).toFloat()

            val blurred1 = blurRadius(
                evalContext, source, rem1,
                inWidth, inHeight, inWidth, inHeight, tileSize
            )
            // At radius 100 a 1000x800 bitmap is scaled to 250x200.
            val scaledWidth = Math.round(blurred1.width.toFloat() / passes)
            val scaledHeight = Math.round(blurred1.height.toFloat() / passes)
            // At radius 100: rad2 = (94 - 4) / 4 = 22.5, rad_ = 23, rad = 100 - 4 - 92 = 4, so
            // rem2 = 4.
            val rad2 = (rad1 - rem1) / passes
            val rad_ = Math.round(rad2).toFloat()
            val rad = radius - rem1 - rad_ * passes
            val rem2 = Math.round(rad).toFloat()
            var resized: Bitmap? = Bitmaps.scale(blurred1, scaledWidth, scaledHeight)
            // Passes of less than one pixel are skipped at both the reduced size and the final
            // size.
            if (rad_ >= 1) {
                resized = blurRadius(
                    evalContext, resized, Math.min(25f, rad_), scaledWidth, scaledHeight,
                    scaledWidth, scaledHeight, tileSize
                )
            }
            resized = Bitmaps.scale(resized!!, outWidth, outHeight)
            return if (rem2 >= 1) {
                blurRadius(
                    evalContext, resized, Math.min(25f, rem2), scaledWidth, scaledHeight,
                    outWidth, outHeight, tileSize
                )
            } else {
                resized!!
            }
        }
    }

    /**
     * Separable blur: the vertical pass stays on the GPU as a texture, and the horizontal pass
     * reads that texture, deletes it after use and returns a bitmap. Strength is 400 * scale /
     * inputHeight, so scale 3.2 at height 1000 gives 1.28.
     */
    @Throws(EvalException::class)
    private fun blurRadius(
        evalContext: EvalContext, current: Bitmap?,
        scale: Float, inputWidth: Int, inputHeight: Int,
        outputWidth: Int, outputHeight: Int, tileSize: Int
    ): Bitmap {
        val prog1 = prepareProgram(
            evalContext, "blur_quasi_gaussian_v", uidV, current,
            400 * scale / inputHeight, inputWidth, inputHeight, outputWidth, outputHeight
        )
        val res1 = GLFrameBufferWorker.runProgram3(
            evalContext.task,
            Integer.toString(this.hashCode()), prog1, outputWidth, outputHeight, tileSize,
            GLFrameBufferWorker.RunMode.TEXTURE
        )
        checkResult(res1)
        val prog2 = prepareProgram(
            evalContext, "blur_quasi_gaussian_h", uidH, res1.texId!!, 400 * scale / inputHeight,
            inputWidth, inputHeight, outputWidth, outputHeight
        )
        val res2 = GLFrameBufferWorker.runProgram3(
            evalContext.task,
            Integer.toString(this.hashCode()), prog2, outputWidth, outputHeight,
            tileSize, GLFrameBufferWorker.RunMode.BITMAP
        )
        checkResult(res2)
        return res2.bitmap
    }

    /**
     * Cancellation is rethrown without crash logging. Any other throwable is logged with Crash,
     * then rethrown as is when it is already an EvalException, or replaced by a new EvalException
     * otherwise.
     */
    @Throws(EvalException::class)
    private fun checkResult(result: GLFrameBufferWorker.Result) {
        if (result.throwable != null) {
            if (result.throwable is TaskCanceledException) {
                throw result.throwable!!
            }
            Crash.logException(result.throwable!!)
            if (result.throwable is EvalException) {
                throw result.throwable as EvalException
            } else {
                throw EvalException()
            }
        }
    }

    override fun completeProgram(
        program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>,
        outWidth: Float, outHeight: Float, evalContext: EvalContext
    ) {
        throw NotImplementedError("An operation is not implemented: not implemented")
    }

    /**
     * Returns a fresh instance with its children copied by copyChildren.
     */
    override fun copy(): Filter {
        val copy = ColorAdjustGL()
        copyChildren(copy)
        return copy
    }

    override fun getProgramUid(args: HashMap<String, Value>): Long {
        return uidV
    }

    override fun getName(): String {
        return "color_adjust_gl"
    }

    override fun getProgramFileName(): String {
        return "blur_quasi_gaussian2"
    }

    /**
     * Open so subclasses can change the full-quality tile size; eval halves it in draft mode.
     */
    open fun getTileSize(): Int {
        return 512
    }

    override fun isBlendable(): Boolean {
        return false
    }

    override fun isIntensityBlendable(): Boolean {
        return true
    }

    companion object {
        val TAG = ColorAdjustGL::class.java.toString()

        /**
         * Generated once when the companion initialises, one uid per program kind (the two blur
         * directions and the two adjust passes).
         */
        internal var uidH = GLUtilities.generateUid()
        internal var uidV = GLUtilities.generateUid()
        internal var uidaV = GLUtilities.generateUid()
        internal var uidaH = GLUtilities.generateUid()

        /**
         * Builds a filter whose arguments are constants, with model_scale fixed at 1. Any argument
         * it does not set, such as mask or hue-independent transforms, falls back to the defaults
         * read in eval.
         */
        @JvmStatic
        fun create(
            source: Filter?,
            tx: Float,
            ty: Float,
            brightness: Float,
            contrast: Float,
            saturation: Float,
            hue: Float,
            vignetting: Float,
            blurVignetting: Float,
            blur: Float
        ): Filter {
            val gl = ColorAdjustGL()
            gl.setArg("source", source)
            gl.setArg("model_scale", Constant(1f))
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
    }
}
