/*
 * Blends two functions with fixed weight k: 0 gives f1, 1 gives f2.
 */
package com.bravotec.util.math

class MixK(
    val f1: MathFun, val f2: MathFun,
    val k: Float
) : MathFun {
    override fun get(x: Float): Float {
        return k * f2.get(x) + (1.0f - k) * f1.get(x)
    }
}
