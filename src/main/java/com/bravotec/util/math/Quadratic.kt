/*
 * Evaluates the parabola through three points in Lagrange form; the three x values must differ,
 * otherwise a divisor is zero.
 */
package com.bravotec.util.math

import android.graphics.PointF

data class Quadratic(
    val a: PointF,
    val b: PointF,
    val c: PointF
) : MathFun {
    override fun get(x: Float): Float {
        return a.y * (x - b.x) * (x - c.x) / ((a.x - b.x) * (a.x - c.x)) +
                b.y * (x - a.x) * (x - c.x) / ((b.x - a.x) * (b.x - c.x)) +
                c.y * (x - a.x) * (x - b.x) / ((c.x - a.x) * (c.x - b.x))
    }
}
