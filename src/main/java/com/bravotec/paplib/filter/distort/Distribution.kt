/*
 * Base for point layouts: subclasses report a count and per-index positions, and may supply
 * displacements. The variability overload of getPos adds a repeatable offset to the plain
 * position. It reseeds the random generator shared with VoronoiGL on every call.
 */
package com.bravotec.paplib.filter.distort

import android.graphics.PointF

abstract class Distribution {

    abstract fun getCount(): Int
    open fun getPos(i: Int): PointF {
        return PointF(0f, 0f)
    }
    open fun getPos(i: Int, variability: Float): PointF {
        // deterministic per-point jitter
        VoronoiGL.rnd.setSeed(Math.round(Math.sin(i * 454454.3) * 100000000))
        // Each offset lies within ±0.05 × variability, so variability 100 moves a point by less
        // than 5 per axis.
        val ex = variability * 0.1f * (VoronoiGL.rnd.nextFloat() - 0.5f)
        val ey = variability * 0.1f * (VoronoiGL.rnd.nextFloat() - 0.5f)
        val pt = getPos(i)
        return PointF(pt.x + ex, pt.y + ey)
    }

    open fun getDisplacement(i: Int): PointF {
        return PointF(0f, 0f)
    }
    open fun getDisplacement(i: Int, variability: Float): PointF {
        return getDisplacement(i)
    }

    open fun hasDisplacements(): Boolean {
        return false
    }

}
