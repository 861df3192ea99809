/*
 * Interpolates y at x over points taken to be sorted by ascending x, using stateless companion
 * functions. Each of the five interpolators starts the same way: empty input gives 0, one point or
 * an x outside the range gives the nearest end's y, and a linear scan finds the segment whose
 * right end is the first x at or above the query. The curved variants then build a local curve at
 * each of the segment's two anchors (a tangent line, parabola or cubic) and cross-fade them with
 * an eased weight. quadric2 instead hands the segment to cubicEval.
 */
package com.bravotec.util.math

import android.graphics.PointF
import kotlin.math.pow

class Interpolate {
    companion object {

        @JvmStatic
        fun linear(values: Array<PointF>, x:Float): Float {
            val count: Int = values.size
            if (count == 0) {
                return 0f
            }
            if (values.size == 1) {
                return values[0].y
            }
            // The ends clamp instead of extrapolating, and these comparisons rely on ascending x.
            if (x <= values[0].x) {
                return values[0].y
            }
            if (x >= values[count - 1].x) {
                return values[count - 1].y
            }
            // Since x lies strictly inside the range here, the loop always breaks with index+1 in
            // bounds; for xs 0, 1, 3 and x=2 it stops at index 1.
            var index = 0
            while (index < count - 1) {
                if (x <= values[index + 1].x)
                    break
                index++
            }
            val p1 = values[index]
            val p2 = values[index + 1]
            if (p1.x == p2.x) {
                return p1.y
            }
            // For p1 (1,10), p2 (3,20) and x=2 this gives 10 + 10·1/2 = 15.
            val y = p1.y + (p2.y - p1.y) * (x - p1.x) / (p2.x - p1.x)
            return y
        }

        // Blends the tangent lines at the two anchors around x
        // with an eased weight.
        @JvmStatic
        fun quadratic(values: Array<PointF>, x:Float): Float {
            val count: Int = values.size
            if (count == 0) {
                return 0f
            }
            if (values.size == 1) {
                return values[0].y
            }
            if (x <= values[0].x) {
                return values[0].y
            }
            if (x >= values[count - 1].x) {
                return values[count - 1].y
            }
            var index = 0
            while (index < count - 1) {
                if (x <= values[index + 1].x)
                    break
                index++
            }
            val a = values[index]
            val b = values[index + 1]

            if (a.x == b.x) {
                return a.y
            }

            // for x = a.x we want curveK = 0.
            // for x = b.x we want curveK = 1.

            val ta = getTangent(values, index)
            val tb = getTangent(values, index + 1)
            // linearly interpolate k from 0 to 1
            val k = (x - a.x) / (b.x - a.x)
            // but curve k so that the thing is no longer linear!
            val curveK = if (k < 0.5f) {
                4f * k * k * k
            } else {
                1f - 4f * (1f - k) * (1f - k) * (1f - k)
            }
            // blend the two with the eased weight
            val y1 = ta.a + x * ta.b
            val y2 = tb.a + x * tb.b
            // Only ta counts at k=0 and only tb at k=1; lines from makeTangent pass through the
            // point they are given, so the curve meets a and b there.
            val y = y1 * (1f-curveK) + y2 * curveK
            return y
        }


        // Blends the parabolas through the neighbors of the two anchors
        // around x with an eased weight.
        @JvmStatic
        fun cubic(values: Array<PointF>, x:Float): Float {
            val count: Int = values.size
            if (count == 0) {
                return 0f
            }
            if (values.size == 1) {
                return values[0].y
            }
            if (x <= values[0].x) {
                return values[0].y
            }
            if (x >= values[count - 1].x) {
                return values[count - 1].y
            }
            var index = 0
            while (index < count - 1) {
                if (x <= values[index + 1].x)
                    break
                index++
            }
            val a = values[index]
            val b = values[index + 1]

            if (a.x == b.x) {
                return a.y
            }

            // for x = a.x we want curveK = 0.
            // for x = b.x we want curveK = 1.

            val ta = Interpolate.getQuadratic(values, index)
            // Each parabola passes through its own anchor, so the blend meets a at k=0 and b at
            // k=1; at the array ends getQuadratic gives a straight chord.
            val tb = Interpolate.getQuadratic(values, index + 1)
            // linearly interpolate k from 0 to 1
            val k = (x - a.x) / (b.x - a.x)
            // but curve k so that the thing is no longer linear!
            val curveK = if (k < 0.5f) {
                4f * k * k * k
            } else {
                1f - 4f * (1f - k) * (1f - k) * (1f - k)
            }
            // blend the two with the eased weight
            val y = ta.get(x) * (1f-curveK) + tb.get(x) * curveK
            return y
        }



        @JvmStatic
        fun quadric(values: Array<PointF>, x:Float): Float {
            val count: Int = values.size
            if (count == 0) {
                return 0f
            }
            if (values.size == 1) {
                return values[0].y
            }
            if (x <= values[0].x) {
                return values[0].y
            }
            if (x >= values[count - 1].x) {
                return values[count - 1].y
            }
            var index = 0
            while (index < count - 1) {
                if (x <= values[index + 1].x)
                    break
                index++
            }
            val a = values[index]
            val b = values[index + 1]

            if (a.x == b.x) {
                return a.y
            }

            // for x = a.x we want curveK = 0.
            // for x = b.x we want curveK = 1.

            val ta = getCubic(values, index)
            // Every window from getCubic contains its anchor, so the eased blend meets a and b at
            // the segment ends.
            val tb = getCubic(values, index + 1)
            // linearly interpolate k from 0 to 1
            val k = (x - a.x) / (b.x - a.x)
            // but curve k so that the thing is no longer linear!
            val curveK = if (k < 0.5f) {
                4f * k * k * k
            } else {
                1f - 4f * (1f - k) * (1f - k) * (1f - k)
            }
            // blend the two with the eased weight
            val y = ta.get(x) * (1f-curveK) + tb.get(x) * curveK
            return y
        }


        @JvmStatic
        fun quadric2(values: Array<PointF>, x:Float): Float {
            val count: Int = values.size
            if (count == 0) {
                return 0f
            }
            if (values.size == 1) {
                return values[0].y
            }
            if (x <= values[0].x) {
                return values[0].y
            }
            if (x >= values[count - 1].x) {
                return values[count - 1].y
            }
            var index = 0
            while (index < count - 1) {
                if (x <= values[index + 1].x)
                    break
                index++
            }
            val a = values[index]
            val b = values[index + 1]

            if (a.x == b.x) {
                return a.y
            }

            // cubicEval chooses and blends four-point windows by the position inside the segment,
            // not by anchor.
            return cubicEval(values, index, x)
        }


        @JvmStatic
        fun getTangent(values: Array<PointF>, index: Int): Tangent {
            // End anchors take the chord slope to their only neighbour, so at least two points are
            // required.
            if (index == 0) {
                return makeTangent(values[0], values[1])
            }
            if (index == values.size - 1) {
                return makeTangent(values[values.size - 2], values[values.size - 1])
            }

            val prev = index - 1
            val next = index + 1
            val x = values[index].x
            val y = values[index].y

            // stop it from inverting
            if ((values[prev].y >= y && values[next].y >= y)
                || (values[prev].y <= y && values[next].y <= y)) {
                // A peak, trough or plateau gets a horizontal tangent, so the curve does not
                // overshoot the anchor's y.
                return Tangent(y, 0f)
            }
            // half the slope towards the previous anchor
            val prevY = values[prev].y
            val slope = (y - prevY) / (x - values[prev].x) * 0.5f

            // half the slope towards the next anchor; the tangent slope is the sum of both halves
            val slope2 =
                (values[next].y - values[index].y) / (values[next].x - values[index].x) * 0.5f

            // For prev (0,0), anchor (1,2) and next (3,4) the halves are 1 and 0.5, giving slope
            // 1.5.
            return makeTangent(values[index], slope + slope2)
        }

        @JvmStatic
        fun makeTangent(a: PointF, b: PointF): Tangent {
            // Equal x values give an infinite or NaN slope.
            val slope = (b.y - a.y) / (b.x - a.x)
            return makeTangent(a, slope)
        }
        @JvmStatic
        fun makeTangent(a: PointF, slope: Float): Tangent {
            // The intercept makes the line pass through a: a=(2,5) with slope 1.5 gives 2.
            val intercept = a.y - slope * a.x
            return Tangent(intercept, slope)
        }
        fun getQuadratic(values: Array<PointF>, index: Int): Quadratic {
            // At either end the third point is the midpoint of the end pair, so the three points
            // are collinear and the parabola reduces to the chord between them.
            if (index <= 0) {
                return Quadratic(
                    values[0],
                    getCenter(
                        values[0],
                        values[1]
                    ), values[1]
                )
            }
            if (index >= values.size - 1) {
                return Quadratic(
                    values[values.size - 2],
                    getCenter(
                        values[values.size - 2],
                        values[values.size - 1]
                    ),
                    values[values.size - 1]
                )
            }
            // Interior anchors use the parabola through both neighbours and the anchor itself.
            return Quadratic(values[index - 1], values[index], values[index + 1])
        }

        fun getCubic(values: Array<PointF>, index: Int): MathFun {
            // With two or three points a single polynomial through all of them is returned,
            // whatever the index.
            if (values.size == 2) {
                return Line(values[0], values[1])
            }
            if (values.size == 3) {
                return Quadratic(values[0], values[1], values[2])
            }
            // End anchors use the first or last four points, which needs at least four points.
            if (index == 0) {
                return Cubic(values[0], values[1], values[2], values[3])
            }
            if (index == values.size - 1) {
                return Cubic(
                    values[values.size - 4],
                    values[values.size - 3],
                    values[values.size - 2],
                    values[values.size - 1]
                )
            }
            // The window runs from index-1 to index+2 when that fits, otherwise from index-2 to
            // index+1; size 5 with index 3 gives points 1 to 4. Each window includes
            // values[index].
            if (index + 2 < values.size) {
                return Cubic(values[index - 1], values[index], values[index + 1], values[index + 2])
            }
            return Cubic(
                values[index - 2],
                values[index - 1],
                values[index],
                values[index + 1]
            )
        }

        fun cubicEval(values: Array<PointF>, index: Int, x: Float): Float {
            // With up to four points, one polynomial through all of them covers every segment.
            if (values.size == 2) {
                return Line(values[0], values[1]).get(x)
            }
            if (values.size == 3) {
                return Quadratic(values[0], values[1], values[2]).get(x)
            }
            if (values.size == 4) {
                return Cubic(values[0], values[1], values[2], values[3]).get(x)
            }

            // k is 0 at values[index] and 1 at values[index+1]; at least five points are present
            // from here on.
            val k = (x - values[index].x) / (values[index + 1].x - values[index].x)
            // The first segment and the first half of the second use the first four points, and
            // the end mirrors this, so no window reaches past the array.
            if (index == 0) {
                return Cubic(values[0], values[1], values[2], values[3]).get(x)
            }
            if (index == 1 && k < 0.5f) {
                return Cubic(values[0], values[1], values[2], values[3]).get(x)
            }
            if (index == values.size - 2) {
                return Cubic(
                    values[values.size - 4],
                    values[values.size - 3],
                    values[values.size - 2],
                    values[values.size - 1]
                ).get(x)
            }
            if (index == values.size - 3 && k >= 0.5f) {
                return Cubic(
                    values[values.size - 4],
                    values[values.size - 3],
                    values[values.size - 2],
                    values[values.size - 1]
                ).get(x)
            }
            // The weight on the later window rises from 0 at k=0.5 to 0.5 at k=1; k=0.75 gives
            // 0.5·0.5³ = 0.0625. At k=1 this matches the next segment's mix at k=0, so the curve
            // stays continuous.
            if (k >= 0.5f) {
                return MixK(
                    Cubic(values[index - 1], values[index], values[index + 1], values[index + 2]),
                    Cubic(values[index], values[index + 1], values[index + 2], values[index + 3]),
                    0.5f * ((k - 0.5f) * 2.0).pow(3.0).toFloat()
                ).get(x)
            }
            // The weight on the later window rises from 0.5 at k=0 to 1 at k=0.5, where both
            // halves reduce to the window index-1..index+2.
            return MixK(
                Cubic(values[index -2], values[index - 1], values[index], values[index + 1]),
                Cubic(values[index -1], values[index], values[index + 1], values[index + 2]),
                1.0f - 0.5f * ((0.5 - k) * 2.0).pow(3.0).toFloat()
            ).get(x)
        }

        fun getCenter(a: PointF, b: PointF): PointF {
            return PointF((a.x + b.x) / 2.0f, (a.y + b.y) / 2.0f)
        }

        /**
         * Point one third of the way from a to b: a=(0,0) and b=(3,6) give (1,2).
         */
        fun getThird(a: PointF, b: PointF): PointF {
            return PointF(
                a.x * 0.6666666f + b.x * 0.33333334f,
                a.y * 0.6666666f + b.y * 0.33333334f
            )
        }

        /**
         * Point two thirds of the way from a to b.
         */
        fun get2Thirds(a: PointF, b: PointF): PointF {
            return PointF(
                a.x * 0.33333334f + b.x * 0.6666666f,
                a.y * 0.33333334f + b.y * 0.6666666f
            )
        }

    }
}
