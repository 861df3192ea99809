/*
 * Applies a glitch driven by a count, a mode, a seed, a regularity and one colour, plus a pan
 * transform kept separate from the model_x, model_y and model_scale placement. create sets all of
 * these args. completeProgram converts them into uniforms, squaring thickness and building the pan
 * matrix from x, y and scale.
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

class PanDichotomic : ImageGeomTransformGL() {
  companion object {
    val TAG = PanDichotomic::class.java.toString()

    internal var uid = GLUtilities.generateUid()

    @JvmStatic
    fun create(source: Filter, intensity: Float, scale: Float, thickness: Float, regularity: Float): Filter {
      val filter = PanDichotomic()
      filter.setArg("source", source)
      filter.setArg("model_x", 0f)
      filter.setArg("model_y", 0f)
      filter.setArg("model_angle", 0f)
      filter.setArg("model_scale", scale)
      // x, y and scale feed u_panTransform, not the model transform set just above.
      filter.setArg("x", 0f)
      filter.setArg("y", 0f)
      filter.setArg("scale", 1f)
      filter.setArg("count", 1)
      filter.setArg("mode", 0)
      filter.setArg("random_seed", 0f)
      filter.setArg("regularity", regularity)
      filter.setArg("thickness", thickness)
      filter.setArg("intensity", intensity)
      filter.setArg("color1", Color.BLACK)
      filter.initLocusFields()
      return filter
    }
  }


  @Throws(EvalException::class)
  override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
    program.add("u_Count",      10, getInt("count",   args,   1))
    program.add("u_Mode",       10, getInt("mode",    args,   0))
    program.add("u_Seed",       21, getFloat("random_seed",   args, 0f))

    program.add("u_Regularity", 21, getFloat("regularity",   args, 100f))
    program.add("u_Color1",     24, colorToFloat4(getInt("color1", args, Color.BLACK)))

    // Thickness is squared and multiplied by 0.01, so 10 gives 1.0, 20 gives 4.0, and -10 gives
    // the same 1.0 as 10. The uniform therefore grows quadratically with the argument.
    val t = getFloat("thickness", args, 0f)
    program.add("u_Thickness",  21, (t * t * 0.01f))

    // Falls back to defaultIntensity only when "intensity" is absent from args.
    program.add("u_Intensity",  21, getFloat("intensity", args, defaultIntensity))

    val x     = getFloat("x",     args, 0f)
    val y     = getFloat("y",     args, 0f)
    val scale = getFloat("scale", args, 1f)

    // The fourth argument is fixed at 0f, so only x, y and scale vary this transform.
    program.add("u_panTransform", 33, ImageTransformGL.getTransform(x, y, scale, 0f).array)
  }

  override fun isIntensityBlendable(): Boolean {
    return true
  }

  override fun getProgramUid(args: HashMap<String, Value>): Long {
    return uid
  }

  override fun copy(): Filter {
    val copy = PanDichotomic()
    this.copyChildren(copy)
    return copy
  }

  override fun getName(): String {
    return "glitch_pan_dichotomic"
  }

  override fun getProgramFileName(): String {
    return "glitch_pan_dichotomic"
  }
}
