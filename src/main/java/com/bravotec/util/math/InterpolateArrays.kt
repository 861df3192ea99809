/*
 * Always returns a new array of length size. A lone keyframe is copied, padded with zeros or cut
 * to size; otherwise neighbouring keyframes are blended as a + (b - a) * k.
 */
package com.bravotec.util.math

/**
 * Interpolates between keyframe arrays. Each keyframe is read as `size` values, missing trailing
 * values counting as 0, so keyframes of any length can be mixed. The keyframes are spread evenly
 * over t from 0 to 1: with n keyframes, t = 0 gives the first, t = 1 the last, and t = k/(n-1)
 * keyframe k; in between, the two neighbouring keyframes are mixed linearly. t is clamped to
 * 0..1. With no keyframes the result is all zeros.
 */
fun interpolateArrays(size: Int, t: Float, vararg arrays: FloatArray): FloatArray {
    val result = FloatArray(size)
    if (arrays.isEmpty()) {
        return result
    }
    if (arrays.size == 1) {
        val only = arrays[0]
        for (i in 0 until size) {
            result[i] = if (i < only.size) only[i] else 0f
        }
        return result
    }
    val position = t.coerceIn(0f, 1f) * (arrays.size - 1)
    // minOf keeps t = 1 on the last pair: with 3 keyframes position is 2.0, index 1 and k = 1,
    // giving exactly the last keyframe; t = 0.75 gives position 1.5, mixing keyframes 1 and 2
    // halfway.
    val index = minOf(position.toInt(), arrays.size - 2)
    val k = position - index
    val from = arrays[index]
    val to = arrays[index + 1]
    for (i in 0 until size) {
        val a = if (i < from.size) from[i] else 0f
        val b = if (i < to.size) to[i] else 0f
        result[i] = a + (b - a) * k
    }
    return result
}
