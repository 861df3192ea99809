/*
 * Defines palette-based emphasis, built by the file's private createFilter. The palette colours
 * live in a separate PaletteToImage filter that feeds EmphasizeByPaletteGL. The palette parameter
 * reaches that inner filter through a named ref, while the other four parameters bind to the outer
 * filter.
 */
package com.bravotec.paplib.effect.color

import com.bravotec.paplib.effect.DynamicEffectType
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.color.EmphasizeByPaletteGL
import com.bravotec.paplib.filter.palette.PaletteToImage
import com.bravotec.paplib.model.Model
import com.bravotec.paplib.ui.Parameters

/**
 * Keeps the colours near those of a palette and desaturates the rest
 * (EmphasizeByPaletteGL); the palette selector writes the palette image's colours.
 */
class EmphasizePaletteForChroma(model: Model) : DynamicEffectType(
    "Emphasize Palette",
    { createFilter(model) },
    Parameters.INTENSITY,
    Parameters.SATURATION,
    Parameters.HARDNESS,
    Parameters.TOLERANCE,
    Parameters.PALETTES_EMPHASIZE
) {

    init {
        applySetRefAction(model, "intensity", "this")
        applySetRefAction(model, "saturation", "this")
        applySetRefAction(model, "hardness", "this")
        applySetRefAction(model, "tolerance", "this")
        // Names the ref that createFilter adds, where the other bindings use "this"; renaming one
        // means renaming the other.
        applySetRefAction(model, "palette", "palette")
    }
}

/**
 * Every call builds a new palette filter and a new emphasis filter, so no two filter instances
 * share a palette image.
 */
private fun createFilter(model: Model): Filter {
    // The palette is drawn into an image by its own filter; the "palette" ref lets the palette
    // selector change its colours. It starts with the "Primary" colours.
    val palette = PaletteToImage.create(intArrayOf(-16736032, -2097110, -171))
    val filter = EmphasizeByPaletteGL.create(model.preFilter, palette, 100f, 0f, 50f, 50f)
    filter.addRef("palette", palette)
    return filter
}
