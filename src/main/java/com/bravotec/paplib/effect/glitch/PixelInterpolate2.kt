/*
 * Defines Pixel Interpolate 2, which rescales the pre-filter image at 800 and blurs it at radii 1
 * and 10. It blends the two blurs with weights 1 and -1 and passes that blend, with the source, to
 * an interpolated PixelSortedImage2. Init binds pixelCount to the scaled source, radius to the
 * wide blur and phase to the filter itself, then marks the effect pro.
 */
package com.bravotec.paplib.effect.glitch

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.Filters
import com.bravotec.paplib.filter.ScaledImage
import com.bravotec.paplib.filter.blur.GaussianBlurTwoPass3
import com.bravotec.paplib.filter.color.LinearBlendGL
import com.bravotec.paplib.filter.progressive.PixelSortedImage2
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.FragmentMain
import com.bravotec.paplib.ui.Parameters.Utils

class PixelInterpolate2(model: Model, fragment: FragmentMain) : DynamicEffectType(
  "Pixel Interpolate 2",
  {
    val source = ScaledImage.createResolutionScaling(model.preFilter, 800)
    val blur1 = GaussianBlurTwoPass3.createWithRadius(source, 1.0f)
    val blur2 = GaussianBlurTwoPass3.createWithRadius(source, 10.0f)
    PixelSortedImage2.createInterpolated(source,
      LinearBlendGL().apply {
        setArg("source", blur1)
        setArg("source2", blur2)
        setArg("blend1", 1f)
        setArg("blend2", -1f)
        setArg("vignetting", 0f)
        setArg("hardness", 0f)
      }, 10f).addRef("scaled", source).addRef("blur", blur2)},
  *arrayOf(Utils.INTENSITY, Utils.DETAIL, Utils.ANGLE_PRO, Utils.RESOLUTION_2500),
) {
  init {
    applySetRefAction(model, "pixelCount", "scaled")
    applySetRefAction(model, "phase", "this")
    applySetRefAction(model, "radius", "blur")

    applyAction(fragment.setIntensityRef { filter })

    setPro()
  }

  override fun getPreviewFilter(): Filter? {
    // Null while no filter exists; otherwise intensity is forced to 25.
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
