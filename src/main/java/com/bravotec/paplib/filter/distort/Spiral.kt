/*
 * A fixed count of 500 points, each placed by getPos from its index alone, with no state between
 * calls.
 */
package com.bravotec.paplib.filter.distort

import android.graphics.PointF
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Points on a sunflower spiral: point i is at radius sqrt(i/pi), turned by the golden angle from
 * the one before, so each point has about one unit of area around it.
 */
class Spiral : Distribution() {
    override fun getCount() = 500

    override fun getPos(i: Int): PointF {
        val r = sqrt(i / Math.PI)
        // π(3 − √5) is about 2.400 rad, or 137.5°. For example, i = 4 lands at radius about 1.13
        // and angle about 9.6 rad.
        val angle = i * Math.PI * (3 - sqrt(5.0))
        return PointF((r * cos(angle)).toFloat(), (r * sin(angle)).toFloat())
    }
}
