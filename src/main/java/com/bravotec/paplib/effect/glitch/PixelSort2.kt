/*
 * Defines Pixel Sort 2, built like Pixel Interpolate 2 except that it calls
 * PixelSortedImage2.create rather than the interpolated variant. The pre-filter image is rescaled
 * at 800 and blurred at radii 1 and 10. The two blurs are blended with weights 1 and -1 and feed
 * the sort alongside the source.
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

class PixelSort2(model: Model, fragment: FragmentMain) : DynamicEffectType(
  "Pixel Sort 2",
  {
    val source = ScaledImage.createResolutionScaling(model.preFilter, 800)
    val blur1 = GaussianBlurTwoPass3.createWithRadius(source, 1.0f)
    val blur2 = GaussianBlurTwoPass3.createWithRadius(source, 10.0f)
    PixelSortedImage2.create(source,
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
