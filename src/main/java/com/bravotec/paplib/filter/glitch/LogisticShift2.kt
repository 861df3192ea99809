/*
 * Sets up a glitch filter whose shader, named by getProgramFileName, receives an intensity and an
 * integer count along with the model position, scale and angle the ImageGeomTransformGL base works
 * with. create supplies the starting values, and completeProgram copies the two effect values into
 * the program whenever it is built.
 */
package com.bravotec.paplib.filter.glitch

import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.EvalException
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.Value
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class LogisticShift2 : ImageGeomTransformGL() {
  companion object {
    val TAG = LogisticShift2::class.java.toString()

    @JvmStatic
    fun create(source: Filter, scale: Float): Filter {
      val filter = LogisticShift2()
      filter.setArg("source", source)
      filter.setArg("intensity", 100f)
      filter.setArg("count", 12)
      filter.setArg("model_x", 0f)
      filter.setArg("model_y", 0f)
      filter.setArg("model_scale", scale)
      filter.setArg("model_angle", 0f)
      return filter
    }

    /**
     * Generated once for the class and returned by getProgramUid for every instance and every args
     * map, so all LogisticShift2 filters report the same program id.
     */
    internal var uid = GLUtilities.generateUid()
  }

  @Throws(EvalException::class)
  override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram, args: HashMap<String, Value>, outWidth: Float, outHeight: Float, evalContext: EvalContext) {
    program.add("u_Intensity",  21, getFloat("intensity",  args, 0f))
    program.add("u_Count",      10, getInt("count",        args, 12))
  }

  override fun isIntensityBlendable(): Boolean {
    return true
  }

  override fun mirrorTexture(): Boolean {
    return false
  }

  override fun getProgramUid(args: HashMap<String, Value>): Long {
    return uid
  }

  override fun copy(): Filter {
    val copy = LogisticShift2()
    this.copyChildren(copy)
    return copy
  }

  override fun getName(): String {
    return "glitch_logistic_shift2"
  }

  override fun getProgramFileName(): String {
    return "glitch_logistic_shift2"
  }
}
