/*
 * Defines palette posterizing. A PaletteToImage filter, built by the private createFilter, feeds
 * PosterizeByPaletteGL, and the only parameter reaches that palette filter through the ref named
 * "palette".
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.color.PosterizeByPaletteGL
import com.bravotec.paplib.filter.palette.PaletteToImage
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Posterizes the picture to the colours of a palette (PosterizeByPaletteGL).
 */
class PosterizePaletteGL(model: Model) : DynamicEffectType(
    "Posterize Palette",
    { createFilter(model) },
    Parameters.PALETTES
) {

    init {
        // The target "palette" is the name createFilter gives to addRef, not "this".
        applySetRefAction(model, "palette", "palette")

        setPro()
    }
}

/**
 * Kotlin's private top-level functions are visible only inside their file, so this createFilter
 * does not clash with the one in EmphasizePaletteForChroma.
 */
private fun createFilter(model: Model): Filter {
    // As in EmphasizePaletteForChroma, the "palette" ref reaches the palette image's filter. It
    // starts with the "Uno" colours.
    val palette = PaletteToImage.create(intArrayOf(-14342874, -723720, -112055, -13977654, -75930))
    val filter = PosterizeByPaletteGL.create(model.preFilter, palette)
    filter.addRef("palette", palette)
    return filter
}
