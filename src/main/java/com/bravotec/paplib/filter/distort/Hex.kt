/*
 * Lays out 400 points as a 20-by-20 hexagonal grid around the origin, with alternate rows shifted
 * by a quarter and rows spaced sqrt(3)/2 apart.
 */
package com.bravotec.paplib.filter.distort

import android.graphics.PointF
import kotlin.math.sqrt

class Hex : Distribution() {
    override fun getCount() = 400

    override fun getPos(i : Int): PointF {
        val s = sqrt(getCount().toDouble())
        val w = Math.round(s).toInt()

        // odd and even rows are shifted in opposite directions
        val xt = (i % w) - (w * 0.5)
        var x = xt + if ((i/w) % 2 == 0) -0.25 else 0.25
        val y = ((i/w) - (w * 0.5)) * sqrt(3.0) / 2


        return PointF(x.toFloat(), y.toFloat())
    }

}
