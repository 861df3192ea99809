/*
 * Applies an offset glitch driven by intensity and dispersion, with an optional second image bound
 * as an extra texture. create sets the model transform from the caller's translation and scale.
 * completeProgram pushes the two floats and, if "source2" evaluates to a bitmap, attaches it to
 * texture slot 1 with a transform that fits its aspect ratio to the output's.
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

class MultisineOffsetGL : ImageGeomTransformGL() {
  companion object {
    val TAG = MultisineOffsetGL::class.java.toString()

    internal var uid = GLUtilities.generateUid()

    @JvmStatic
    fun create(source: Filter, intensity: Float, tx: Float, ty: Float, scale: Float): Filter {
      val filter = MultisineOffsetGL()
      filter.setArg("source", source)
      filter.setArg("intensity", intensity)
      filter.setArg("dispersion", 0f)
      filter.setArg("model_x", tx)
      filter.setArg("model_y", ty)
      filter.setArg("model_scale", scale)
      filter.setArg("model_angle", 0f)
      return filter
    }
  }


  @Throws(EvalException::class)
  override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
    program.add("u_Intensity",  21, getFloat("intensity",  args, 0f))
    program.add("u_Dispersion", 21, getFloat("dispersion", args, 0f))

    // create never sets "source2", so the texture is added only when a caller supplies one.
    // Without it, only the two float uniforms are added.
    val displacementBitmap = getBitmap("source2", args, null)
    if (displacementBitmap != null) {
      // Aspect ratios are width over height: a 1000x500 bitmap gives 2.0 and a 1080x1920 output
      // gives 0.5625. A zero height yields Infinity or NaN from float division, not an exception.
      val textureXyWh = (displacementBitmap.width.toFloat() / displacementBitmap.height.toFloat())
      val targetXyWh = (outWidth / outHeight)
      val transform = ImageTransformGL.getFitTransform(textureXyWh, targetXyWh, 0f, 0f, 1f, 0f)
      program.addTexture(1, displacementBitmap, transform.array)
    }
  }

  override fun isIntensityBlendable(): Boolean {
    return true
  }

  override fun getProgramUid(args: HashMap<String, Value>): Long {
    return uid
  }

  override fun copy(): Filter {
    val copy = MultisineOffsetGL()
    this.copyChildren(copy)
    return copy
  }

  override fun getName(): String {
    return "glitch_multisine_offset"
  }

  override fun getProgramFileName(): String {
    return "glitch_multisine_offset"
  }
}
