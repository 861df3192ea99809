/*
 * Example: Tangent(1f, 2f).get(3f) is 7f; as a data class, equal coefficients compare equal.
 */
package com.bravotec.util.math

/**
 * Straight line y = a + b * x: a is the value at x = 0 and b the slope.
 */
data class Tangent(
    val a: Float,
    val b: Float
) : MathFun {
    override fun get(x: Float): Float {
        return a + b * x
    }
}
