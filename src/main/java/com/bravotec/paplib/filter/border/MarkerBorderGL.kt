/*
 * Configures a GPU border pass over a source image. Its shader receives a colour, side widths, a
 * seed, a variability, a fixed 1 by 0.01 shape and an angle variability of 0.2. Factories fill the
 * argument map with model scale 30, model angle 0.5 and regularity 50. completeProgram turns the
 * arguments into uniforms at render time, and getExternalBorders and getExternalBordersPre report
 * how far the frame extends outside the image. Side widths fall back to "thickness", which falls
 * back to 5.
 */
package com.bravotec.paplib.filter.border

import android.graphics.Color
import android.graphics.RectF
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageGeomTransformGL
import com.bravotec.paplib.filter.PreValue
import com.bravotec.paplib.filter.Value
import com.bravotec.paplib.filter.colorToFloat4
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.GLUtilities
import java.util.HashMap

class MarkerBorderGL : ImageGeomTransformGL() {

  override fun getName() = "marker_border_gl"
  override fun getProgramFileName() = "border_marker"
  override fun isIntensityBlendable() = true

  override fun copy(): Filter {
    val f = MarkerBorderGL()
    super.copyChildren(f)
    return f
  }

  /**
   * Returns the companion uid for all args, so every instance reuses one compiled program.
   */
  override fun getProgramUid(args: HashMap<String, Value>): Long {
    return uid
  }

  override fun completeProgram(program: GLFrameBufferWorker.DefaultProgram,
                               args: HashMap<String, Value>,
                               outWidth: Float,
                               outHeight: Float,
                               evalContext: EvalContext)
  {
    val color1 = Filter.getInt("color1", args, Color.BLACK)

    program.add("u_Color", 24, colorToFloat4(color1))
    val thickness = Filter.getFloat("thickness", args, 5f)
    // Sides default to thickness and are scaled by 0.01 for the shader, so 5 becomes 0.05, while
    // the reported border uses 0.0025 and gives 0.0125.
    program.add("u_Left", 21, Filter.getFloat("left", args, thickness) * 0.01f)
    program.add("u_Right", 21, Filter.getFloat("right", args, thickness) * 0.01f)
    program.add("u_Top", 21, Filter.getFloat("top", args, thickness) * 0.01f)
    program.add("u_Bottom", 21, Filter.getFloat("bottom", args, thickness) * 0.01f)
    // With no random_seed the thickness value doubles as the seed; both factories set the seed to
    // 0.
    program.add("u_Seed", 21, Filter.getFloat("random_seed", args, thickness))
    // Variability is 100 minus regularity: the default 100 gives 0, and the factories' 50 gives
    // 50.
    program.add("u_Variability", 21, 100.0 - Filter.getFloat("regularity", args, 100f))
    // Unlike the 1 by 1 shape in DotBorderGL, this shape is 1 by 0.01, and angle variability is
    // 0.2 rather than 0.
    program.add("u_Shape", 22, floatArrayOf(1f, 0.01f))
    program.add("u_AngleVariability", 21, 0.2f)
  }

  override fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
    if (super.isGeometricallyLinked(argScale, argPosition)) return true

    // In addition to the base links, model_scale is tied to offset_x and offset_y.
    if ("model_scale" == argScale) {
      if ("offset_x" == argPosition || "offset_y" == argPosition) {
        return true
      }
    }

    return false;
  }

  override fun getExternalBorders(args: HashMap<String, Value>): RectF {
    val defaultThickness = 5f
    val thickness = Filter.getFloat("thickness", args, defaultThickness)
    // RectF is built as left, top, right, bottom; with no side arguments each side is 5 times
    // 0.0025, which is 0.0125.
    val l = Filter.getFloat("left", args, thickness) * 0.0025f
    val r = Filter.getFloat("right", args, thickness) * 0.0025f
    val t = Filter.getFloat("top", args, thickness) * 0.0025f
    val b = Filter.getFloat("bottom", args, thickness) * 0.0025f
    return RectF(l, t, r, b)
  }

  override fun getExternalBordersPre(args: HashMap<String, PreValue>): RectF {
    val defaultThickness = 5f
    val thickness = Filter.getFloatPreValue("thickness", args, defaultThickness)
    // Same computation over pre-evaluated values, so both paths agree for equal inputs.
    val l = Filter.getFloatPreValue("left", args, thickness) * 0.0025f
    val r = Filter.getFloatPreValue("right", args, thickness) * 0.0025f
    val t = Filter.getFloatPreValue("top", args, thickness) * 0.0025f
    val b = Filter.getFloatPreValue("bottom", args, thickness) * 0.0025f
    return RectF(l, t, r, b)
  }

  companion object {
    /**
     * Generated once for the class and handed out by getProgramUid regardless of arguments.
     */
    internal var uid = GLUtilities.generateUid()
    val TAG = MarkerBorderGL::class.java.toString()

    /**
     * Equal sides from thickness, with model scale 30, model angle 0.5 and regularity 50.
     */
    fun create(source: Filter,
               color: Int,
               thickness: Float): Filter {

      return MarkerBorderGL().apply {
        setArg("source", source)
        setArg("color1", color)
        setArg("tex_x", 0f)
        setArg("tex_y", 0f)
        setArg("tex_scale", 1f)
        setArg("model_x", 0f)
        setArg("model_y", 0f)
        setArg("model_scale", 30f)
        setArg("model_angle", 0.5f)
        setArg("thickness", thickness)
        setArg("random_seed", 0f)
        setArg("regularity", 50f)
      }

    }

    /**
     * Takes each side directly and leaves thickness unset; since the sides and seed are all set,
     * its default is never read.
     */
    fun createUneven(source: Filter,
                     color: Int,
                     left: Float,
                     right: Float,
                     top: Float,
                     bottom: Float): Filter {

      return MarkerBorderGL().apply {
        setArg("source", source)
        setArg("color1", color)
        setArg("tex_x", 0f)
        setArg("tex_y", 0f)
        setArg("tex_scale", 1f)
        setArg("model_x", 0f)
        setArg("model_y", 0f)
        setArg("model_scale", 30f)
        setArg("model_angle", 0.5f)
        setArg("left", left)
        setArg("right", right)
        setArg("top", top)
        setArg("bottom", bottom)
        setArg("random_seed", 0f)
        setArg("regularity", 50f)
      }

    }
  }

}
