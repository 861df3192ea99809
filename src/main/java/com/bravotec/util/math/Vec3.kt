package com.bravotec.util.math

/**
 * A point or vector in 3D space.
 */
data class Vec3(
    val x: Float,
    val y: Float,
    val z: Float
)
