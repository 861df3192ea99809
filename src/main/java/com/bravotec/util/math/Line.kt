/*
 * Evaluates the straight line through two points, in Lagrange form.
 */
package com.bravotec.util.math

import android.graphics.PointF

data class Line(
    val a: PointF,
    val b: PointF
) : MathFun {
    override fun get(x: Float): Float {
        return a.y * (x - b.x) / (a.x - b.x) +
                b.y * (x - a.x) / (b.x - a.x)
    }
}
