/*
 * Lets callers evaluate any curve, such as Tangent, through one method.
 */
package com.bravotec.util.math

/**
 * A real function of one variable, y = get(x).
 */
interface MathFun {
    fun get(x: Float): Float
}
