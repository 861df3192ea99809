/*
 * Converts an ARGB int to r, g, b, a floats by dividing each channel by 255, so 128 gives about
 * 0.502.
 */
package com.bravotec.paplib.filter

import android.graphics.Color

/**
 * The blend and scanlines locus modes (7 and 8) are offered beside modes 1 to 5.
 */
const val LOCUS8MODES = true

/**
 * An ARGB color as the float4 (r, g, b, a), each channel from 0 to 1, that a vec4 uniform takes.
 */
fun colorToFloat4(color: Int): FloatArray = floatArrayOf(
        Color.red(color) / 255f,
        Color.green(color) / 255f,
        Color.blue(color) / 255f,
        Color.alpha(color) / 255f)

/**
 * Without JvmName, this extension and the top-level colorToFloat4(Int) would compile to the same
 * static JVM signature and clash.
 */
@JvmName("intColorToFloat4")
fun Int.colorToFloat4(): FloatArray = colorToFloat4(this)
