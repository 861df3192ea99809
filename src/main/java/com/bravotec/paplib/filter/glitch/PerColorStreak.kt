/*
 * Renders a per-colour streak glitch over the source using a count, a thickness, a phase and two
 * colours. create sets only the count, wrapped in a Constant, and the phase, taken from the
 * caller's angle, then calls initLocusFields. completeProgram reads every value back with
 * fallbacks. supplyInverseModelTransform opts in to the base class's inverse model transform.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class PerColorStreak : ImageGeomTransformGL() {
  companion object {
    val TAG = PerColorStreak::class.java.toString()

    internal var uid = GLUtilities.generateUid()

    @JvmStatic
    fun create(source: Filter, count: Int, angle: Float): Filter {
      val filter = PerColorStreak()
      filter.setArg("source", source)
      filter.setArg("count", Constant(count))
      filter.setArg("phase", angle)
      filter.initLocusFields()
      return filter
    }
  }


  @Throws(EvalException::class)
  override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
    // count is read as a float, so create(source, 3, ...) reaches the shader as 3.0. With no count
    // in args, the value is 2.
    program.add("u_Count",      21, getFloat("count",        args, 2f))
    program.add("u_Thickness",  21, getFloat("thickness",    args, 10f))
    program.add("u_Phase",      21, getFloat("phase",        args, 0f))

    // create sets neither colour, so unless a caller sets them later they fall back to black and
    // white, just as thickness falls back to 10 above.
    val color1 = getInt("color1", args, Color.BLACK)
    val color2 = getInt("color2", args, Color.WHITE)

    program.add("u_Color1",     24, colorToFloat4(color1))
    program.add("u_Color2",     24, colorToFloat4(color2))
  }

  override fun isIntensityBlendable(): Boolean {
    return true
  }

  override fun supplyInverseModelTransform(): Boolean {
    return true
  }

  override fun getProgramUid(args: HashMap<String, Value>): Long {
    return uid
  }

  override fun copy(): Filter {
    val copy = PerColorStreak()
    this.copyChildren(copy)
    return copy
  }

  override fun getName(): String {
    return "glitch_per_color_streak"
  }

  override fun getProgramFileName(): String {
    return "glitch_per_color_streak"
  }
}
