/*
 * Configures a GPU pass that draws a solid one-colour frame outside a source image, using the
 * geometric transform support of ImageGeomTransformGL. Factories fill the argument map.
 * completeProgram converts the colour and the side widths into shader uniforms, and
 * getExternalBorders and getExternalBordersPre report the space the frame adds around the image.
 * Each side falls back to "thickness", which falls back to 5. All three methods scale widths by
 * the same 0.0025, so the drawn border and the reported border match.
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

class ExternalColoredBorderGL : ImageGeomTransformGL() {

  override fun getName() = "external_colored_border_gl"
  override fun getProgramFileName() = "border_colored_external"
  override fun isIntensityBlendable() = true

  override fun copy(): Filter {
    val f = ExternalColoredBorderGL()
    super.copyChildren(f)
    return f
  }

  /**
   * Returns the same uid for any args and instance, so one compiled program serves every border of
   * this kind.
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
    // A missing color1 gives opaque black, which is converted to four float channels for u_Color.
    val color1 = Filter.getInt("color1", args, Color.BLACK)

    program.add("u_Color", 24, colorToFloat4(color1))
    val thickness = Filter.getFloat("thickness", args, 5f)
    // Thickness 5 gives 0.0125 per side; this is the same factor getExternalBorders uses, which
    // keeps the shader and the reported extent in step.
    program.add("u_Left", 21, Filter.getFloat("left", args, thickness) * 0.0025f)
    program.add("u_Right", 21, Filter.getFloat("right", args, thickness) * 0.0025f)
    program.add("u_Top", 21, Filter.getFloat("top", args, thickness) * 0.0025f)
    program.add("u_Bottom", 21, Filter.getFloat("bottom", args, thickness) * 0.0025f)
  }

  override fun isGeometricallyLinked(argScale: String, argPosition: String): Boolean {
    if (super.isGeometricallyLinked(argScale, argPosition)) return true

    // Links model_scale to offset_x and offset_y as well as the base links, although neither
    // factory here sets model_scale.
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
    // RectF takes left, top, right, bottom, so t is passed before r.
    val l = Filter.getFloat("left", args, thickness) * 0.0025f
    val r = Filter.getFloat("right", args, thickness) * 0.0025f
    val t = Filter.getFloat("top", args, thickness) * 0.0025f
    val b = Filter.getFloat("bottom", args, thickness) * 0.0025f
    return RectF(l, t, r, b)
  }

  override fun getExternalBordersPre(args: HashMap<String, PreValue>): RectF {
    val defaultThickness = 5f
    // Same arithmetic over pre-evaluated values, so layout done before evaluation sees the same
    // extent.
    val thickness = Filter.getFloatPreValue("thickness", args, defaultThickness)
    val l = Filter.getFloatPreValue("left", args, thickness) * 0.0025f
    val r = Filter.getFloatPreValue("right", args, thickness) * 0.0025f
    val t = Filter.getFloatPreValue("top", args, thickness) * 0.0025f
    val b = Filter.getFloatPreValue("bottom", args, thickness) * 0.0025f
    return RectF(l, t, r, b)
  }

  companion object {
    /**
     * Created once per class load and shared by all instances through getProgramUid.
     */
    internal var uid = GLUtilities.generateUid()
    val TAG = ExternalColoredBorderGL::class.java.toString()

    /**
     * Gives equal sides from thickness and an identity texture transform; no model arguments are
     * set.
     */
    fun create(source: Filter,
               color: Int,
               thickness: Float): Filter {

      return ExternalColoredBorderGL().apply {
        setArg("source", source)
        setArg("color1", color)
        setArg("tex_x", 0f)
        setArg("tex_y", 0f)
        setArg("tex_scale", 1f)
        setArg("thickness", thickness)
      }

    }

    /**
     * Sets each side directly; thickness stays unset and is never read, because all four sides are
     * present.
     */
    fun createUneven(source: Filter,
                     color: Int,
                     left: Float,
                     right: Float,
                     top: Float,
                     bottom: Float): Filter {

      return ExternalColoredBorderGL().apply {
        setArg("source", source)
        setArg("color1", color)
        setArg("tex_x", 0f)
        setArg("tex_y", 0f)
        setArg("tex_scale", 1f)
        setArg("left", left)
        setArg("right", right)
        setArg("top", top)
        setArg("bottom", bottom)
      }

    }
  }

}
