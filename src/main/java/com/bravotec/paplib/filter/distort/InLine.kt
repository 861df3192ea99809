package com.bravotec.paplib.filter.distort

import android.graphics.PointF

class InLine : Distribution() {
    override fun getCount() = 500

    override fun getPos(i: Int, variability: Float): PointF {
        // seed from the index so each position is repeatable
        VoronoiGL.rnd.setSeed(Math.round(Math.sin(i.toDouble() * 454454.3) * 1e8))
        // alternate indices to either side of the origin: 0, -1, 1, -2, 2, ...
        val side = (i + 1) / 2 * if (i % 2 == 0) 1 else -1

        // Sideways jitter grows with variability: at 100 it spans ±50 around the point.
        val sideJit = variability * 1.0f * (VoronoiGL.rnd.nextFloat() - 0.5f)
        val up = VoronoiGL.rnd.nextFloat()
        // Vertical jitter starts only above 50, so at 50 or less the points stay on the line.
        val upJit = if (variability < 50.0f) 0.0f else (variability - 50.0f) * 1.0f * (up - 0.5f)

        return PointF(side + sideJit, upJit)
    }
}
