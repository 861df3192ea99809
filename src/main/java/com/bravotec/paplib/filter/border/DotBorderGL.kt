/*
 * Configures a GPU pass that draws a one-colour dotted frame around a source image, using the
 * geometric transform support of ImageGeomTransformGL. The factory functions fill the argument
 * map. At render time completeProgram turns those arguments into shader uniforms.
 * getExternalBorders and getExternalBordersPre report how far the frame reaches outside the image.
 * Each side width falls back to "thickness", which itself falls back to 5.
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

class DotBorderGL : ImageGeomTransformGL() {

  override fun getName() = "dots_border_gl"
  override fun getProgramFileName() = "border_dots"
  override fun isIntensityBlendable() = true

  override fun copy(): Filter {
    val f = DotBorderGL()
    super.copyChildren(f)
    return f
  }

  /**
   * Returns the companion uid whatever the args are, so every instance shares one compiled program
   * and instances differ only through uniforms.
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
    // Each side falls back to thickness and is scaled by 0.01 for the shader, so the default 5
    // becomes 0.05; getExternalBorders scales the same value by 0.0025 instead.
    program.add("u_Left", 21, Filter.getFloat("left", args, thickness) * 0.01f)
    program.add("u_Right", 21, Filter.getFloat("right", args, thickness) * 0.01f)
    program.add("u_Top", 21, Filter.getFloat("top", args, thickness) * 0.01f)
    program.add("u_Bottom", 21, Filter.getFloat("bottom", args, thickness) * 0.01f)
    // Without random_seed the thickness value is used as the seed; both factories set the seed to
    // 0.
    program.add("u_Seed", 21, Filter.getFloat("random_seed", args, thickness))
    // Regularity is inverted into variability: the default 100 gives 0, and the factories' 80
    // gives 20.
    program.add("u_Variability", 21, 100.0 - Filter.getFloat("regularity", args, 100f))
    // The dots use a fixed 1 by 1 shape and no angle variability; MarkerBorderGL sends the same
    // uniforms with other constants.
    program.add("u_Shape", 22, floatArrayOf(1f, 1f))
    program.add("u_AngleVariability", 21, 0f)
  }

  override fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
    if (super.isGeometricallyLinked(argScale, argPosition)) return true

    // Besides the base links, model_scale is tied to the offset_x and offset_y arguments.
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
    // Thickness 5 gives 0.0125 on each side; RectF takes left, top, right, bottom, so t is passed
    // before r.
    val l = Filter.getFloat("left", args, thickness) * 0.0025f
    val r = Filter.getFloat("right", args, thickness) * 0.0025f
    val t = Filter.getFloat("top", args, thickness) * 0.0025f
    val b = Filter.getFloat("bottom", args, thickness) * 0.0025f
    return RectF(l, t, r, b)
  }

  override fun getExternalBordersPre(args: HashMap<String, PreValue>): RectF {
    val defaultThickness = 5f
    val thickness = Filter.getFloatPreValue("thickness", args, defaultThickness)
    // Mirrors getExternalBorders over pre-evaluated values, so both paths give equal borders for
    // equal inputs.
    val l = Filter.getFloatPreValue("left", args, thickness) * 0.0025f
    val r = Filter.getFloatPreValue("right", args, thickness) * 0.0025f
    val t = Filter.getFloatPreValue("top", args, thickness) * 0.0025f
    val b = Filter.getFloatPreValue("bottom", args, thickness) * 0.0025f
    return RectF(l, t, r, b)
  }

  companion object {
    /**
     * Generated once when the companion object loads, then returned by getProgramUid for every
     * instance.
     */
    internal var uid = GLUtilities.generateUid()
    val TAG = DotBorderGL::class.java.toString()

    /**
     * Builds a border with equal sides taken from thickness, an identity texture transform and
     * model scale 50.
     */
    fun create(source: Filter,
               color: Int,
               thickness: Float): Filter {

      return DotBorderGL().apply {
        setArg("source", source)
        setArg("color1", color)
        setArg("tex_x", 0f)
        setArg("tex_y", 0f)
        setArg("tex_scale", 1f)
        setArg("model_x", 0f)
        setArg("model_y", 0f)
        setArg("model_scale", 50f)
        setArg("thickness", thickness)
        setArg("random_seed", 0f)
        setArg("regularity", 80f)
      }

    }

    /**
     * Sets the four sides directly and leaves thickness unset; every side and the seed are given,
     * so the default 5 is never used.
     */
    fun createUneven(source: Filter,
                     color: Int,
                     left: Float,
                     right: Float,
                     top: Float,
                     bottom: Float): Filter {

      return DotBorderGL().apply {
        setArg("source", source)
        setArg("color1", color)
        setArg("tex_x", 0f)
        setArg("tex_y", 0f)
        setArg("tex_scale", 1f)
        setArg("model_x", 0f)
        setArg("model_y", 0f)
        setArg("model_scale", 50f)
        setArg("left", left)
        setArg("right", right)
        setArg("top", top)
        setArg("bottom", bottom)
        setArg("random_seed", 0f)
        setArg("regularity", 80f)
      }

    }
  }

}
