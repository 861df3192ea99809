/*
 * Draws an oscilloscope-style glitch that mixes two colours over the source, with extra controls
 * for brightness, contrast, vignetting and scanlines. create stores the colours, intensity and
 * thickness plus zeroed extras, and calls initLocusFields only once every argument is in place.
 * completeProgram later turns the evaluated args into shader uniforms. supplyInverseModelTransform
 * opts this filter in to the base class's inverse model transform.
 */
package com.bravotec.paplib.filter.glitch

import android.graphics.Color
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class Oscilloscope : ImageGeomTransformGL() {
  companion object {
    val TAG = Oscilloscope::class.java.toString()

    internal var uid = GLUtilities.generateUid()

    @JvmStatic
    fun create(source: Filter, color1: Int, color2: Int, intensity: Float, thickness: Float): Filter {
      val filter = Oscilloscope()
      filter.setArg("source", source)
      filter.setArg("intensity", intensity)

      // Colours are kept as packed ints here and converted only when the program is built.
      filter.setArg("color1", color1)
      filter.setArg("color2", color2)
      filter.setArg("smoothing", 0f)
      filter.setArg("thickness", thickness)

      filter.setArg("length", 1f)

      filter.setArg("model_angle", 0f)
      filter.setArg("phase", 0f)

      filter.setArg("vignetting", 0f)
      filter.setArg("brightness", 0f)
      filter.setArg("contrast", 0f)
      filter.setArg("scanlines", 0f)
      filter.initLocusFields()
      return filter
    }
  }


  @Throws(EvalException::class)
  override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
    // These fallbacks apply only to keys missing from args: intensity 20, length 1, phase 1 and
    // thickness 10. create, by contrast, stores phase 0.
    program.add("u_Intensity",  21, getFloat("intensity",  args, 20f))
    program.add("u_Smoothing",  21, getFloat("blur",       args, 0f))
    program.add("u_Step",       21, getFloat("length",     args, 1f))

    program.add("u_Phase",      21, getFloat("phase",      args, 1f))

    program.add("u_Brightness", 21, getFloat("brightness", args, 0f))
    program.add("u_Contrast",   21, getFloat("contrast",   args, 0f))
    program.add("u_Vignetting", 21, getFloat("vignetting", args, 0f))
    program.add("u_Scanlines",  21, getFloat("scanlines",  args, 0f))

    program.add("u_Thickness",  21, getFloat("thickness",  args, 10f))

    // These are Android packed colour ints. A missing color1 falls back to Color.BLACK and a
    // missing color2 to Color.WHITE before colorToFloat4 converts them.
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
    val copy = Oscilloscope()
    this.copyChildren(copy)
    return copy
  }

  override fun getName(): String {
    return "glitch_oscilloscope"
  }

  override fun getProgramFileName(): String {
    return "glitch_oscilloscope"
  }
}
