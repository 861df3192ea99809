/*
 * Places the points of a Distribution ring by ring. getPos walks outward circle by circle until
 * index i falls inside one, then sets its angle from its place on that circle plus getStartStep.
 * Subclasses override getStartStep to turn single circles.
 */
package com.bravotec.paplib.filter.distort

import android.graphics.PointF
import kotlin.math.cos
import kotlin.math.sin

/**
 * Points on concentric circles one unit apart around the origin, about one unit apart along each
 * circle: the origin, then round(2*pi*k) points on circle k.
 */
open class Circle : Distribution() {
    override fun getCount() = 400

    /**
     * Angle of the first point of each circle, in steps along that circle.
     */
    open fun getStartStep(circle: Int): Double {
        return 0.0
    }

    override fun getPos(i: Int): PointF {
        if (i == 0) {
            return PointF(0f, 0f)
        }
        var circle = 1
        var first = 1
        // Circle 1 holds round(6.28) = 6 points (indices 1 to 6), circle 2 holds 13 (7 to 19), and
        // circle 3 holds 19 (20 to 38).
        var n = Math.round(2 * Math.PI * circle).toInt()
        // The walk is linear in the circle number. With 400 points the last index, 399, falls on
        // circle 11, which starts at index 347 and has 69 points.
        while (i >= first + n) {
            first += n
            circle++
            n = Math.round(2 * Math.PI * circle).toInt()
        }
        // Example: i = 9 is on circle 2 (first 7, n 13), so its angle is 2π·2/13, about 55°, at
        // radius 2.
        val angle = 2 * Math.PI * (i - first + getStartStep(circle)) / n
        return PointF((circle * cos(angle)).toFloat(), (circle * sin(angle)).toFloat())
    }
}
