/*
 * Defines the Pixel Interpolate effect: the pre-filter image is rescaled at a resolution of 800
 * and passed to an interpolated PixelSortedImage. The effect also supplies a preview variant and a
 * finalized, upscaled filter.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.Filters
import com.bravotec.paplib.filter.ScaledImage
import com.bravotec.paplib.filter.progressive.PixelSortedImage
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters.Utils

class PixelInterpolate(model: Model, fragment: FragmentMain) : DynamicEffectType(
  "Pixel Interpolate",
  {
    val source = ScaledImage.createResolutionScaling(model.preFilter, 800)
    /**
     * The scaled source is registered as "scaled" so that init can bind pixelCount to it, and the
     * two names must match.
     */
    PixelSortedImage.createInterpolated(source, 10f).addRef("scaled", source)
  },
  *arrayOf(Utils.INTENSITY, Utils.ANGLE_PRO, Utils.RESOLUTION_2500, "draw", "countAsResolution"),
) {
  init {
    applySetRefAction(model, "pixelCount", "scaled")
    applySetRefAction(model, "phase", "this")

    applyAction(fragment.setIntensityRef { filter })
  }

  override fun getPreviewFilter(): Filter? {
    // Yields null while no filter exists; otherwise intensity is forced to a constant 25.
    return filter?.let {
      Filters.copyAndChangeArgs(it, hashMapOf<String, Filter>().apply {
        put("intensity", Constant(25f))
      })
    }
  }

  override fun getFinalizedFilter(): Filter {
    return ScaledImage.createMaxRoundUpscale(filter)
  }
}
