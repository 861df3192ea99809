/*
 * Turns a bitmap into a mosaic of flat-coloured triangles by inserting points one at a time into a
 * triangulation of the image rectangle and keeping it close to Delaunay with edge flips. eval
 * builds an AlgoPointPick, which ranks candidate points from a contour map made by a GL per-pixel
 * program. run then splits the triangle that contains each point, repairs the mesh through
 * cascadeDelaunay, and draw fills every face with an averaged source colour and can stroke shared
 * edges. Adjacency lives in the vertices: each Point keeps the set of triangles using it, a
 * Triangle registers itself when constructed, and delete unregisters it. The shared Random rnd is
 * reseeded to 0 by every Algo.
 */
package com.bravotec.paplib.filter.structural

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImagePerPixelTransformGL
import com.bravotec.paplib.filter.ImageTransform
import com.bravotec.paplib.filter.Value
import com.bravotec.util.Bitmaps
import com.bravotec.util.Chrono
import com.bravotec.util.GLFrameBufferWorker
import com.bravotec.util.Log
import com.bravotec.util.TypedThunk1
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.Random
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Filter entry point: eval reads its arguments, drives an AlgoPointPick and returns that
 * algorithm's result bitmap; previews are refused, and copy passes a fresh instance to
 * copyChildren.
 */
class DelaunayTriangulate : ImageTransform() {
    override fun isPreviewable(): Boolean = false
    override fun copy(): Filter = DelaunayTriangulate().also { dest -> copyChildren(dest) }

    /**
     * Mesh face made of three vertex references; vertices and neighbours are matched by object
     * identity, since neither Point nor Triangle overrides equals. Centre, area and barycenter are
     * cached on first use, so they stay valid only while the vertices' coordinates are not
     * changed.
     */
    class Triangle(internal var a: Point, internal var b: Point, internal var c: Point) {
        /**
         * Debug colour: draw skips filling a triangle whose mark is set, and drawPolygon strokes
         * it in this colour.
         */
        internal var marked: Int? = null

        /**
         * Registration happens at construction, so a new triangle is already visible to its
         * neighbours' getAdjacentTriangle before any Algo adds it to its collection.
         */
        init {
            a.addTriangle(this)
            b.addTriangle(this)
            c.addTriangle(this)
            sortCounterClockwise()
        }

        /**
         * cross is the orientation of (b, a, c), and swapping a and b negates it, so after
         * construction this expression is never positive; collinear vertices (zero) keep their
         * order. Example: a=(0,0), b=(1,0), c=(0,1) gives (−1)(1) − 0 = −1, so no swap.
         */
        fun sortCounterClockwise() {
            val cross = (a.x - b.x) * (c.y - b.y) - (a.y - b.y) * (c.x - b.x)
            if (cross > 0.0f) {
                val temp = a
                a = b
                b = temp
            }
        }

        /**
         * Finds the neighbour across edge p1–p2 by looking for a triangle other than this one that
         * is in both vertices' sets; it returns the first match in p1's set order, or null on a
         * hull edge or when a vertex has no set yet.
         */
        fun getAdjacentTriangle(p1: Point, p2: Point): Triangle? {
            p1.triangles?.forEach { ta ->
                if (ta === this) return@forEach
                p2.triangles?.forEach { tb ->
                    if (ta === tb) {
                        return ta
                    }
                }
            }
            return null
        }

        // Detaches this triangle from its vertices
        fun delete() {
            a.removeTriangle(this)
            b.removeTriangle(this)
            c.removeTriangle(this)
        }

        /**
         * One lookup per edge, so at most three neighbours; edges on the image border have no
         * neighbour and add nothing.
         */
        fun getAdjacentTriangles(): ArrayList<Triangle> {
            val collection: ArrayList<Triangle> = ArrayList()
            getAdjacentTriangle(this.a, this.b)?.apply { collection.add(this) }
            getAdjacentTriangle(this.a, this.c)?.apply { collection.add(this) }
            getAdjacentTriangle(this.c, this.b)?.apply { collection.add(this) }
            return collection
        }

        fun isDelaunay(d: Point): Boolean {
            val dxsq = d.x * d.x
            val dysq = d.y * d.y
            val adx = a.x - d.x
            val bdy = b.y - d.y
            val cdy = c.y - d.y
            val bsq = b.x * b.x - dxsq + b.y * b.y - dysq
            return adx * (bdy * (c.x * c.x - dxsq + c.y * c.y - dysq) - cdy * bsq) < 0.0f
        }

        internal var center: Point? = null
        /**
         * True when d lies on or outside the circumcircle, comparing squared distances to the
         * cached circumcentre; a degenerate triangle with no circumcentre passes. Example: for
         * (0,0),(2,0),(0,2) the centre is (1,1) with squared radius 2, so d=(2,2) gives 2 ≥ 2 and
         * passes, while d=(1,1.5) gives 0.25 and fails, which makes cascadeDelaunay flip.
         */
        fun isDelaunay2(d: Point): Boolean {
            if (center == null) {
                center = getCenter()
                if (center == null) return true
            }
            val centerToARadiusX = center!!.x - a.x
            val centerToARadiusY = center!!.y - a.y
            val centerToQDistX = center!!.x - d.x
            val centerToQDistY = center!!.y - d.y
            return (centerToQDistX * centerToQDistX + centerToQDistY * centerToQDistY) >= (centerToARadiusX * centerToARadiusX + centerToARadiusY * centerToARadiusY)
        }

        var area: Float? = null
        /**
         * Caches getTriangleArea, half the absolute cross product: (0,0),(4,0),(0,3) gives |4·3 −
         * 0·0| / 2 = 6. Algo ranks triangles for splitting by this value.
         */
        fun getArea_2(): Float = if (area != null) area!! else getTriangleArea(a, b, c).also { area = it }

        // circumcenter: intersection of the perpendicular bisectors of AB and AC
        fun getCenter(): Point? {
            if (center == null) {
                val ac = a.x
                val ad = a.y
                val bc = b.x
                val bd = b.y
                val cc = c.x
                val cd = c.y

                // Each bisector is given by the edge midpoint and that midpoint shifted by the
                // edge vector turned a quarter turn. Example: a=(0,0), b=(2,0), c=(0,2) gives the
                // line through (1,0) and (1,−2) and the line through (0,1) and (2,1), which meet
                // at (1,1). Collinear vertices give parallel lines and a null result, and a null
                // is not cached, so it is recomputed on each call.
                val abc = Point((ac + bc) / 2f, (ad + bd) / 2f)
                val abd = Point(abc.x + bd - ad, abc.y - (bc - ac))
                val acc = Point((ac + cc) / 2f, (ad + cd) / 2f)
                val acd = Point(acc.x + cd - ad, acc.y - (cc - ac))
                center = getLineIntersection(abc.x, abc.y, abd.x, abd.y, acc.x, acc.y, acd.x, acd.y)
            }
            return center
        }
        internal var barycenter: Point? = null
        fun getBarycenter(): Point = if (barycenter != null) barycenter!! else Point((a.x + b.x + c.x) / 3f, (a.y + b.y + c.y) / 3f).also { barycenter = it }
        override fun toString(): String {
            return "Triangle((${a.x}, ${a.y}) - (${b.x}, ${b.y}) - (${c.x}, ${c.y}))"
        }

        /**
         * Blends b and c by t, then blends a with that by s; all weights lie in [0, 1], so the
         * point is inside or on the triangle. The weight on a is uniform, so samples crowd toward
         * a compared with an area-uniform draw.
         */
        fun getRandomPointInside(): Point {
            val t = rnd.nextFloat()
            val s = rnd.nextFloat()
            return Point(a.x * s + (t * b.x + (1 - t) * c.x) * (1 - s), a.y * s + (t * b.y + (1 - t) * c.y) * (1 - s))
        }

        /**
         * Same blend with s and t kept in [0.1, 0.9), so every vertex weight is at least 0.1·0.1 =
         * 0.01 and each sample stays strictly inside, off the edges.
         */
        fun getRandomInnerPoint(): Point {
            val t = 0.1f + .8f * rnd.nextFloat()
            val s = 0.1f + .8f * rnd.nextFloat()
            return Point(a.x * s + (t * b.x + (1 - t) * c.x) * (1 - s), a.y * s + (t * b.y + (1 - t) * c.y) * (1 - s))
        }

        /**
         * Barycentric test: u is the coordinate along c−a and v along b−a, and p is inside when
         * both are non-negative and sum to at most one, so edges and vertices count as inside.
         * Example: a=(0,0), b=(4,0), c=(0,4) and p=(1,1) give u = v = 0.25.
         */
        fun contains(p: Point): Boolean {
            val v0 = sub(c, a)
            val v1 = sub(b, a)
            val v2 = sub(p, a)
            val dot00 = dot(v0, v0)
            val dot01 = dot(v0, v1)
            val dot02 = dot(v0, v2)
            val dot11 = dot(v1, v1)
            val dot12 = dot(v1, v2)
            val inverseDenominator = 1 / (dot00 * dot11 - dot01 * dot01)
            val u = (dot11 * dot02 - dot01 * dot12) * inverseDenominator
            val v = (dot00 * dot12 - dot01 * dot02) * inverseDenominator
            return u >= 0 && v >= 0 && u + v <= 1
        }

        /**
         * Same coordinates with strict bounds, so edges and vertices are outside, and a zero
         * denominator (collinear vertices) returns false. With a=(0,0), b=(4,0), c=(0,4), p=(2,0)
         * gives u=0 and v=0.5: contains accepts it, this rejects it. AlgoPointPick.getSplit uses
         * this, so a split point never sits on the boundary of the triangle it splits.
         */
        fun containsStrict(p: Point): Boolean {
            val v0 = sub(c, a)
            val v1 = sub(b, a)
            val v2 = sub(p, a)
            val dot00 = dot(v0, v0)
            val dot01 = dot(v0, v1)
            val dot02 = dot(v0, v2)
            val dot11 = dot(v1, v1)
            val dot12 = dot(v1, v2)
            val d = (dot00 * dot11 - dot01 * dot01)
            if (d == 0f) return false
            val inverseDenominator = 1 / d
            val u = (dot11 * dot02 - dot01 * dot12) * inverseDenominator
            val v = (dot00 * dot12 - dot01 * dot02) * inverseDenominator
            return u > 0 && v > 0 && u + v < 1
        }

        /**
         * Overlap test: boxes that are disjoint or only touch reject at once; otherwise all nine
         * edge pairs are tried with the strict segmentsIntersect, then full containment either
         * way. Edges touching at an endpoint or running along each other do not count as
         * crossings.
         */
        fun intercepts(other: Triangle): Boolean {
            val lhsMinBoundsX = min(min(a.x, b.x), c.x)
            val lhsMinBoundsY = min(min(a.y, b.y), c.y)
            val lhsMaxBoundsX = max(max(a.x, b.x), c.x)
            val lhsMaxBoundsY = max(max(a.y, b.y), c.y)
            val rhsMinBoundsX = min(min(other.a.x, other.b.x), other.c.x)
            val rhsMinBoundsY = min(min(other.a.y, other.b.y), other.c.y)
            val rhsMaxBoundsX = max(max(other.a.x, other.b.x), other.c.x)
            val rhsMaxBoundsY = max(max(other.a.y, other.b.y), other.c.y)
            if (lhsMinBoundsX >= rhsMaxBoundsX // on droite
                || rhsMinBoundsX >= lhsMaxBoundsX // on gauche
                || lhsMinBoundsY >= rhsMaxBoundsY // au dessus
                || rhsMinBoundsY >= lhsMaxBoundsY // en dessous
            ) return false
            if (segmentsIntersect(a, b, other.a, other.b)) return true
            if (segmentsIntersect(a, b, other.a, other.c)) return true
            if (segmentsIntersect(a, b, other.c, other.b)) return true

            if (segmentsIntersect(a, c, other.a, other.b)) return true
            if (segmentsIntersect(a, c, other.a, other.c)) return true
            if (segmentsIntersect(a, c, other.c, other.b)) return true

            if (segmentsIntersect(c, b, other.a, other.b)) return true
            if (segmentsIntersect(c, b, other.a, other.c)) return true
            if (segmentsIntersect(c, b, other.c, other.b)) return true

            // complete inclusion
            if (this.contains(other.a) && this.contains(other.b) && this.contains(other.c)) return true
            if (other.contains(a) && other.contains(b) && other.contains(c)) return true
            return false
        }

        fun mark(color: Int) { marked = color }
        fun unmark() { marked = null }
        /**
         * Identity comparison: a different Point at the same coordinates is not a vertex.
         */
        fun hasVertex(p: Point): Boolean = (a == p || b == p || c == p)

        /**
         * Shrinks toward the barycenter by k using new Point objects, so the result registers only
         * on its own vertices and is not linked into the mesh. Example: k=0.5 moves a vertex at
         * (6,0) with barycenter (2,2) to (4,1).
         */
        fun getInnerTriangle(k: Float): Triangle {
            val center = getBarycenter()
            val ai = ((a - center) * k).plus(center)
            val bi = ((b - center) * k).plus(center)
            val ci = ((c - center) * k).plus(center)
            return Triangle(ai, bi, ci)
        }

        // Returns the shared edge as a pair of this triangle's vertices, or null if there is none
        fun getCommonSegment(other: Triangle): Pair<Point, Point>? = when {
            a == other.a -> when {
                b == other.b || b == other.c -> Pair(a, b)
                c == other.b || c == other.c -> Pair(a, c)
                else -> null
            }
            a == other.b -> when {
                b == other.a || b == other.c -> Pair(a, b)
                c == other.a || c == other.c -> Pair(a, c)
                else -> null
            }
            a == other.c -> when {
                b == other.a || b == other.b -> Pair(a, b)
                c == other.a || c == other.b -> Pair(a, c)
                else -> null
            }
            b == other.a -> when {
                a == other.b || a == other.c -> Pair(b, a)
                c == other.b || c == other.c -> Pair(b, c)
                else -> null
            }
            b == other.b -> when {
                a == other.a || a == other.c -> Pair(b, a)
                c == other.a || c == other.c -> Pair(b, c)
                else -> null
            }
            b == other.c -> when {
                a == other.a || a == other.b -> Pair(b, a)
                c == other.a || c == other.b -> Pair(b, c)
                else -> null
            }
            c == other.a -> when {
                a == other.b || a == other.c -> Pair(c, a)
                b == other.b || b == other.c -> Pair(c, b)
                else -> null
            }
            c == other.b -> when {
                a == other.a || a == other.c -> Pair(c, a)
                b == other.a || b == other.c -> Pair(c, b)
                else -> null
            }
            c == other.c -> when {
                a == other.a || a == other.b -> Pair(c, a)
                b == other.a || b == other.b -> Pair(c, b)
                else -> null
            }
            else -> null
        }

        companion object {
            fun getTriangleArea(a: Point, b: Point, c: Point): Float {
                return abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2.0f
            }
        }
    }

    /**
     * Mesh vertex with mutable coordinates, also used as a plain 2D vector by the operators and
     * companion helpers. Sets and maps key Points by identity, so moving one does not disturb the
     * sets holding it, but it does leave every incident triangle's cached centre, area and
     * barycenter stale.
     */
    class Point(internal var x: Float, internal var y: Float) {
        constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

        /**
         * Triangles currently using this vertex, created on the first addTriangle; it is the only
         * adjacency structure, and neighbour lookups read nothing else.
         */
        internal var triangles: HashSet<Triangle>? = null
        fun addTriangle(t: Triangle) {
            if (triangles === null) triangles = HashSet()
            triangles!!.add(t)
        }
        fun removeTriangle(t: Triangle) { triangles?.remove(t) }
        override fun toString(): String { return "($x, $y)" }
        fun clear() { triangles?.clear() }

        operator fun minus(p: Point): Point = Point(x - p.x, y - p.y)
        operator fun plus(p: Point): Point = Point(x + p.x, y + p.y)
        operator fun times(k: Float): Point = Point(x * k, y * k)
    }

    /**
     * Geometry helpers on Points and raw coordinates, filter factories, and the random source
     * shared by every triangle and algorithm.
     */
    companion object {
        /**
         * currentPoint + multiplier·dir; for example (10,10) with 2 and (1,−0.5) gives (12,9).
         */
        fun vecadd(currentPoint: Point, multiplier: Float, dir: Point): Point = Point(currentPoint.x + multiplier * dir.x, currentPoint.y + multiplier * dir.y)
        fun sub(a: Point, b: Point): Point = Point(a.x - b.x, a.y - b.y)
        fun dot(u: Point, v: Point): Float = u.x * v.x + u.y * v.y


        /**
         * Intersects the infinite lines through the s pair and the t pair; det is the cross
         * product of their directions and is zero exactly when they are parallel, which gives
         * null. detaSa is the parameter along the t line, so the result is ta + detaSa·(tb − ta).
         * Example: x=1 through (1,0),(1,−2) and y=1 through (0,1),(2,1) give det = −4, detaSa =
         * 0.5 and the point (1,1).
         */
        fun getLineIntersection(sax: Float, say: Float, sbx: Float, sby: Float,
                                tax: Float, tay: Float, tbx: Float, tby: Float): Point? {
            val det = (sby - say) * (tbx - tax) - (sbx - sax) * (tby - tay)
            if (det == 0f) return null
            val detaSa = ((sax - tax) * (sby - say) + (tay - say) * (sbx - sax)) / det

            // Calculate point
            val rfax = tax + (tbx - tax) * detaSa
            val rfay = tay + detaSa * (tby - tay)
            return Point(rfax, rfay)
        }

        fun segmentsIntersect(sa: Point, sb: Point, ta: Point, tb: Point): Boolean =
            segmentsIntersect(sa.x, sa.y, sb.x, sb.y, ta.x, ta.y, tb.x, tb.y)

        /**
         * t1 is the cross product of the two directions, and s and t are the unscaled parameters
         * along the second and first segment; a hit needs both strictly between 0 and t1. A
         * negative t1 flips all three signs so the same comparison works without dividing.
         * Parallel segments (t1 = 0) and touches at an endpoint return false. Example: (0,0)–(2,2)
         * against (0,2)–(2,0) gives t1 = −8 and s = t = −4, flipped to 4 < 8, so true.
         */
        fun segmentsIntersect(p0_x: Float, p0_y: Float, p1_x: Float, p1_y: Float,
                              p2_x: Float, p2_y: Float, p3_x: Float, p3_y: Float): Boolean {
            val s1_x = p1_x - p0_x
            val s1_y = p1_y - p0_y
            val s2_x = p3_x - p2_x
            val s2_y = p3_y - p2_y

            val t1 = s2_y * s1_x - s2_x * s1_y
            val s = (s1_x * (p0_y - p2_y) - s1_y * (p0_x - p2_x))
            val t = (s2_x * (p0_y - p2_y) - s2_y * (p0_x - p2_x))

            if (t1 < 0) {
                val s3 = -s
                val t3 = -t
                val t2 = -t1
                return 0f < s3 && s3 < t2 && 0f < t3 && t3 < t2
            } else {
                return 0f < s && s < t1 && 0f < t && t < t1
            }
        }


        /**
         * Builds a filter with the source child and a constant count under iterations;
         * createWithCount stores the number under count, which eval reads only when iterations is
         * absent.
         */
        fun create(source: Filter, iterations: Int): DelaunayTriangulate {
            return DelaunayTriangulate().apply {
                setArg("source", source)
                setArg("iterations", Constant(iterations))
            }
        }

        fun createWithCount(source: Filter, iterations: Int): DelaunayTriangulate {
            return DelaunayTriangulate().apply {
                setArg("source", source)
                setArg("count", Constant(iterations))
            }
        }

        /**
         * Self-check for contains: draws ten random triangles on a 200×200 bitmap, white on black
         * with a 2-pixel red stroke, and logs each non-red pixel where the white fill and contains
         * disagree, with the total at the end.
         */
        fun testTriangleContains() {
            val size = 200.0f
            val bmp = Bitmap.createBitmap(size.toInt(), size.toInt(), Bitmap.Config.ARGB_8888)
            var skipped = 0
            val canvas = Canvas(bmp)
            val paint = Paint()
            for (t in 1..10) {
                val a = Point(rnd.nextFloat() * size, rnd.nextFloat() * size)
                val b = Point(rnd.nextFloat() * size, rnd.nextFloat() * size)
                val c = Point(rnd.nextFloat() * size, rnd.nextFloat() * size)

                val triangle = Triangle(a, b, c)
                val path = Path()
                path.moveTo(a.x, a.y)
                path.lineTo(b.x, b.y)
                path.lineTo(c.x, c.y)
                path.close()
                paint.style = Paint.Style.FILL
                paint.color = Color.BLACK
                canvas.drawRect(0.0f, 0.0f, size, size, paint)
                paint.color = Color.WHITE
                canvas.drawPath(path, paint)
                paint.style = Paint.Style.STROKE
                paint.color = Color.RED
                paint.strokeWidth = 2.0f
                canvas.drawPath(path, paint)

                for (py in 0 until size.toInt()) {
                    for (px in 0 until size.toInt()) {
                        val pt = Point(px.toFloat(), py.toFloat())
                        val pCol = bmp.getPixel(px, py)
                        if (pCol == Color.RED) continue // edges are not definitive
                        val inside = (pCol == Color.WHITE)
                        if (inside != triangle.contains(pt)) {
                            Log.d(TAG, "####### contains error at $pt for $triangle actual inside: $inside")
                            skipped++
                        }
                    }
                }
            }
            Log.d(TAG, "####### done testing - $skipped errors.")
        }

        /**
         * Algo's init reseeds this with 0, so a run's random draws repeat from one run to the next
         * as long as nothing else draws from it meanwhile.
         */
        var rnd = Random()

        /**
         * Sums 1/(1 − cos θ) over the three interior angles, a value that grows without bound as
         * any angle shrinks to zero; a zero-length side or a zero angle returns Float.MAX_VALUE.
         * Example: an equilateral triangle scores 3·1/(1 − 0.5) = 6, and a right isosceles one 1 +
         * 2·3.414 ≈ 7.83.
         */
        fun getTriangleIrregularity2(triangle: Triangle): Float {
            val abx = triangle.b.x - triangle.a.x
            val aby = triangle.b.y - triangle.a.y
            val acx = triangle.c.x - triangle.a.x
            val acy = triangle.c.y - triangle.a.y
            val bcx = triangle.c.x - triangle.b.x
            val bcy = triangle.c.y - triangle.b.y
            val distAB = sqrt(abx * abx + aby * aby)
            val distAC = sqrt(acx * acx + acy * acy)
            val distBC = sqrt(bcx * bcx + bcy * bcy)
            if (distAB != 0f && distAC != 0f && distBC != 0f) {
                var irr = 0f
                val cosAlpha = (abx * acx + aby * acy) / (distAB * distAC)
                if (cosAlpha >= 1.0f) return Float.MAX_VALUE
                irr += 1 / (1 - cosAlpha)
                val cosBeta = (-abx * bcx + -aby * bcy) / (distAB * distBC)
                if (cosBeta >= 1.0f) return Float.MAX_VALUE
                irr += 1 / (1 - cosBeta)
                val cosGamma = (bcx * acx + bcy * acy) / (distBC * distAC)
                if (cosGamma >= 1.0f) return Float.MAX_VALUE
                irr += 1 / (1 - cosGamma)
                return irr
            }
            return Float.MAX_VALUE
        }

        /**
         * Sum of getTriangleIrregularity2 over the triangles; an empty input gives 0.
         */
        fun getTrianglesIrregularity2(vararg triangles: Triangle): Float = triangles.fold(0f) { acc, t -> acc + getTriangleIrregularity2(t) }
        fun getTrianglesIrregularity2(triangles: ArrayList<Triangle>): Float = triangles.fold(0f) { acc, t -> acc + getTriangleIrregularity2(t) }
    }


    override fun getName(): String {
        return "subdividing_polygonize"
    }

    /**
     * Triangulation driver over a copy of the source pixels: run builds the mesh, draw renders it
     * into result. Subclasses change point choice through getSplit or getNewPoint and the
     * collection through initTriangles, addTriangle and removeTriangle, and these must agree on
     * the collection's concrete type.
     */
    open inner class Algo(internal var source: Bitmap, internal var gradientMap: Bitmap?, internal var evalContext: EvalContext) {
        internal var path: Path = Path()
        /**
         * Current faces. In this base class it is a LinkedList kept in descending area order by
         * addTriangle, so its head is the next triangle to split.
         */
        internal var triangles: Collection<Triangle> = LinkedList<Triangle>()
        internal var problemTriangles = HashSet<Triangle>()
        internal var problemPoints = HashSet<Point>()
        /**
         * Fill colour per triangle, filled lazily during draw; keys are identities, so a triangle
         * created by a flip never picks up another triangle's entry.
         */
        internal var cachedColors = HashMap<Triangle, Int?>()
        /**
         * Ordered neighbour pairs already handled while outlining, so each shared edge is
         * considered once per draw.
         */
        internal var drawnSegments = HashSet<Pair<Triangle, Triangle>>()
        /**
         * Equal to the source size; pixel coordinates run 0..width−1, and the mesh corners sit at
         * those extremes.
         */
        internal var width = Math.round(source.width.toFloat())
        internal var height = Math.round(source.height.toFloat())
        /**
         * ARGB copy of the source, read row-major by getColorAt.
         */
        internal var pixels = IntArray(width * height)
        internal var result: Bitmap
        internal var canvas: Canvas
        internal var paint: Paint
        /**
         * Remaining split budget while run executes; run assigns it before prepareRun so
         * subclasses can size their setup from it.
         */
        internal var iterations = 0

        init {
            source.getPixels(pixels, 0, width, 0, 0, width, height)
            // The output keeps the source aspect ratio with its size taken from
            // Bitmaps.getDimensions under evalContext.maxBitmapSize; draw scales the canvas from
            // source pixel coordinates to it.
            val resultDim = Bitmaps.getDimensions(width.toFloat() / height, evalContext.maxBitmapSize)
            result = Bitmap.createBitmap(resultDim.width, resultDim.height, Bitmap.Config.ARGB_8888)
            canvas = Canvas(result)
            paint = Paint()
            rnd.setSeed(0)
        }

        open fun initTriangles() {
            triangles = LinkedList()
        }

        /**
         * Seeds the mesh with two triangles that split the image rectangle along the diagonal from
         * (0,0) to (width−1, height−1). The four corner Points are shared objects, so the two
         * triangles find each other through the diagonal's vertices.
         */
        open fun prepareRun() {
            initTriangles()
            val edgeP1 = Point(0, 0)
            val edgeP2 = Point(width-1, 0)
            val edgeP3 = Point(width-1, height-1)
            val edgeP4 = Point(0, height-1)

            val t1 = Triangle(edgeP1, edgeP2, edgeP3)
            val t2 = Triangle(edgeP1, edgeP3, edgeP4)
            addTriangle(t1)
            addTriangle(t2)
        }

        fun run(iterations: Int) {
            val chrono = Chrono("triangulate")
            // Must be set before prepareRun: AlgoPointPick.prepareRun sizes its candidate grid
            // from this field.
            this.iterations = iterations
            chrono.start("prepare")
            prepareRun()
            var activeTriangle: Triangle
            var activePoint: Point?
            while (this@Algo.iterations > 0) {
                chrono.start("getpoint and triangle")
                try {
                    val triangleToPoint = getSplit()
                    activeTriangle = triangleToPoint.component1()
                    activePoint = triangleToPoint.component2()

                    // A null point means no split is wanted, which ends the run.
                    if (activePoint == null) break
                    chrono.start("split and remove")
                    val trianglesToCascade = splitTriangle(activeTriangle, activePoint)
                    // The parent must be detached before the cascade: each child shares an outer
                    // edge with it, and getAdjacentTriangle could otherwise return the parent
                    // instead of the real neighbour across that edge.
                    removeTriangle(activeTriangle)
                    chrono.start("cascade")
                    // Neighbours flipped away during the cascade are already removed from the
                    // collection by its removeTriangle calls, so only the returned set has to be
                    // added.
                    val result = cascadeDelaunay(trianglesToCascade)
                    chrono.start("add triangles")
                    addTriangles(result)
                    chrono.start("triangulate")

                    if (this@Algo.iterations > 0) {
                        // Reports the completed fraction of the total; with 100 iterations and 75
                        // left that is 0.25.
                        evalContext.task?.reportProgress(this@DelaunayTriangulate.hashCode().toString(), (iterations - this@Algo.iterations).toFloat() / iterations)
                        this@Algo.iterations--
                    }
                } catch (e: Exception) {
                    break
                }
            }
            chrono.logAll(TAG)
        }

        /**
         * Base policy: the head of the collection, the largest by area, and a random point inside
         * it; an override of getNewPoint that returns null stops the run.
         */
        open fun getSplit(): Pair<Triangle, Point?> {
            val t = getTriangleToSplit()
            val p = getNewPoint(t)
            return Pair(t, p)
        }

        /**
         * Reads the head without removing it; the caller removes the triangle after splitting it.
         */
        fun getTriangleToSplit(): Triangle {
            val it = triangles.iterator()
            return it.next()
        }

        open fun getNewPoint(t: Triangle): Point? {
            return t.getRandomPointInside()
        }

        /**
         * Fans the triangle into three around p, each child pairing p with one edge of the parent.
         * The children register on the vertices at once, so the caller still has to remove the
         * parent.
         */
        fun splitTriangle(triangle: Triangle, p: Point): ArrayList<Triangle> {
            val dest = ArrayList<Triangle>()
            dest.add(Triangle(p, triangle.a, triangle.b))
            dest.add(Triangle(p, triangle.a, triangle.c))
            dest.add(Triangle(p, triangle.c, triangle.b))
            return dest
        }

        fun addTriangles(triangles: Collection<Triangle>) {
            triangles.forEach { triangle ->
                addTriangle(triangle)
            }
        }

        /**
         * Inserts before the first triangle with a strictly smaller area, which keeps the list in
         * descending order at O(n) per insert, with equal areas in insertion order. Example: areas
         * [9, 5, 2] plus a 5 give [9, 5, 5, 2]. The cast needs initTriangles to have made a
         * LinkedList.
         */
        open fun addTriangle(t: Triangle) {
            // Simple prio queue
            val splitability = getTriangleSplitability(t)
            val it = (triangles as LinkedList<Triangle>).listIterator()
            var inserted = false
            while (it.hasNext()) {
                val next = it.next()
                val nextSplitability = getTriangleSplitability(next)
                if (splitability > nextSplitability) {
                    it.previous()
                    it.add(t)
                    inserted = true
                    break
                }
            }
            if (!inserted) (triangles as LinkedList<Triangle>).addLast(t)
        }

        /**
         * t may not be in the collection yet, as with a fresh triangle flipped during a cascade;
         * then only the detaching from its vertices has an effect.
         */
        open fun removeTriangle(t: Triangle) {
            (triangles as LinkedList<Triangle>).remove(t)
            t.delete()
        }

        fun getTriangleSplitability(t: Triangle): Float {
            return t.getArea_2()
        }

        /**
         * Edge-flip cascade: each popped triangle is checked against its neighbours' far vertices;
         * the first neighbour whose far vertex lies inside t1's circumcircle is flipped with t1,
         * both replacements are pushed, and checking stops for t1 since it no longer exists. fixed
         * ends up holding the popped triangles that were never flipped away. loopcount counts
         * flips across the whole cascade; after the 21st no more flips happen and the stack is
         * only drained into fixed.
         */
        fun cascadeDelaunay(triangles: Collection<Triangle>): Collection<Triangle> {
            val checkStack = LinkedList<Triangle>(triangles)
            val fixed = HashSet<Triangle>()
            var loopcount = 0
            var breakLoop = false
            var t1: Triangle
            while (!checkStack.isEmpty()) {
                t1 = checkStack.pop()
                fixed.add(t1) // in case the triangle is already ok and has no adjacent triangle checked yet
                for (t2 in t1.getAdjacentTriangles()) {
                    val freeVertexForT2 = getOutsider(t1, t2)

                    if (!breakLoop) {
                        if (!t1.isDelaunay2(freeVertexForT2)) {
                            loopcount++
                            if (loopcount > 20) {
                                Log.d(TAG, ">>>>>>>>>>>>>>>> cascade loop ${loopcount}: $t1 $t2")
                                if (loopcount > 20) {
                                    Log.d(TAG, ">>>>>>>>>>>>>>>> cascade loop break")
                                    breakLoop = true
                                }
                            }

                            // remove adjacent triangles from the hull
                            fixed.remove(t1)
                            fixed.remove(t2)
                            // t2 may itself be waiting on the stack; it leaves the mesh below, so
                            // it must not be popped later.
                            checkStack.remove(t2) // for now

                            // flip triangles diagonal
                            val fixedTriangles = flip(t1, t2, freeVertexForT2)

                            // push new triangles on the top of the stack
                            fixedTriangles.forEach { checkStack.push(it) }

                            // Both old faces leave the collection and their vertices' sets, so
                            // neither neighbour lookups nor drawing can see them again.
                            removeTriangle(t1)
                            removeTriangle(t2)
                            // t1 is gone, so the rest of its neighbour list is stale and must not
                            // be tested.
                            break
                        }
                    }
                }
            }
            return fixed
        }

        /**
         * Step-limited form of the cascade: it spends the iterations field as a budget of small
         * steps and colours triangles through mark (blue while checked, red before a flip, cyan
         * for new faces, green when passing) so a partial state can be drawn. When the budget runs
         * out the current triangle goes back on the stack, and the whole remaining stack is
         * returned together with fixed.
         */
        fun cascadeDelaunay2(triangles: Collection<Triangle>): Collection<Triangle> {
            val checkStack = LinkedList<Triangle>(triangles)
            val fixed = HashSet<Triangle>()
            while (!checkStack.isEmpty() && iterations > 0) {
                val t1 = checkStack.pop()
                t1.mark(Color.BLUE)
                iterations--
                if (iterations <= 0) {
                    checkStack.push(t1)
                    break
                }
                for (t2 in t1.getAdjacentTriangles()) {
                    t1.mark(Color.BLUE)
                    t2.mark(Color.BLUE)
                    iterations--
                    if (iterations <= 0) {
                        checkStack.push(t1)
                        break
                    }
                    val freeVertexForT2 = getOutsider(t1, t2)
                    if (!t1.isDelaunay2(freeVertexForT2)) {
                        t1.mark(Color.RED)
                        t2.mark(Color.RED)
                        iterations--
                        if (iterations <= 0) {
                            checkStack.push(t1)
                            break
                        }
                        // remove adjacent triangles from the hull
                        fixed.remove(t1)
                        checkStack.remove(t2) // for now

                        // flip triangles diagonal
                        val fixedTriangles = flip(t1, t2, freeVertexForT2)

                        // push new triangles on the top of the stack
                        fixedTriangles.forEach { checkStack.push(it) }

                        removeTriangle(t1)
                        removeTriangle(t2)
                        iterations--

                        fixedTriangles.forEach { it.mark(Color.CYAN) }
                        if (iterations > 0) {
                            fixedTriangles.forEach { it.unmark() }
                            iterations--
                        }
                        break
                    } else {
                        fixed.add(t1)
                        iterations--
                        t1.mark(Color.GREEN)
                        t2.mark(Color.GREEN)
                        if (iterations <= 0) {
                            checkStack.push(t1)
                            break
                        } else
                            iterations--
                        t2.unmark()
                        t1.unmark()
                        if (iterations <= 0) {
                            checkStack.push(t1)
                            break
                        }
                    }
                }
                Log.d(TAG, ">>>>>>>>>>>>>>>> cascade ${checkStack.size}")
            }
            fixed.addAll(checkStack)
            return fixed
        }

        /**
         * Returns t2's vertex that is not a vertex of t1; when t2's a and b both belong to t1 it
         * returns c without checking. Callers pass two triangles sharing an edge, so exactly one
         * vertex differs.
         */
        fun getOutsider(t1: Triangle, t2: Triangle): Point {
            return when {
                t2.a != t1.a && t2.a != t1.b && t2.a != t1.c -> t2.a
                t2.b != t1.a && t2.b != t1.b && t2.b != t1.c -> t2.b
                else -> t2.c
            }
        }

        /**
         * p is t2's far vertex, so p1 and p2 are the ends of the shared edge and pOppose is t1's
         * far vertex. The two new faces swap the diagonal p1–p2 for p–pOppose; they register on
         * the vertices here and the caller removes t1 and t2. Example: t1 = (0,0),(2,0),(0,2) and
         * t2 = (2,0),(0,2),(2,2) become two triangles sharing the diagonal (0,0)–(2,2).
         */
        fun flip(t1: Triangle, t2: Triangle, p: Point): Collection<Triangle> {
            var p1: Point
            var p2: Point
            if (t2.a == p) {
                p1 = t2.b
                p2 = t2.c
            } else if (t2.b == p) {
                p1 = t2.a
                p2 = t2.c
            } else {
                p1 = t2.a
                p2 = t2.b
            }
            val pOppose = getOutsider(t2, t1)
            val dest = ArrayList<Triangle>()
            dest.add(Triangle(p1, p, pOppose))
            dest.add(Triangle(p2, p, pOppose))
            return dest
        }

        /**
         * Averages red, green and blue over nbSamples reads at getRandomPointInside points and
         * rounds each channel; the result is opaque since Color.rgb drops alpha. Example: red
         * samples 200 and 101 give round(150.5) = 151. With nbSamples 0 every channel is NaN,
         * which Math.round turns into 0.
         */
        fun getSampleAverageColor(p: Triangle, nbSamples: Int): Int {
            var count = nbSamples
            var cr = 0f
            var cg = 0f
            var cb = 0f
            while (count-- > 0) {
                val sample = getColorAt(p.getRandomPointInside())
                cr += Color.red(sample).toFloat()
                cg += Color.green(sample).toFloat()
                cb += Color.blue(sample).toFloat()
            }
            return Color.rgb(Math.round(cr / nbSamples.toFloat()), Math.round(cg / nbSamples.toFloat()), Math.round(cb / nbSamples.toFloat()))
        }

        /**
         * Same averaging, but getRandomInnerPoint keeps every sample off the edges; getFlatColor
         * calls this with 50 samples.
         */
        fun getInnerSampleAverageColor(p: Triangle, nbSamples: Int): Int {
            var count = nbSamples
            var cr = 0f
            var cg = 0f
            var cb = 0f
            while (count-- > 0) {
                val sample = getColorAt(p.getRandomInnerPoint())
                cr += Color.red(sample)
                cg += Color.green(sample)
                cb += Color.blue(sample)
            }
            cr /= nbSamples.toFloat()
            cg /= nbSamples.toFloat()
            cb /= nbSamples.toFloat()
            return Color.rgb(Math.round(cr), Math.round(cg), Math.round(cb))
        }

        /**
         * Renders the finished mesh into result: fills every unmarked triangle, then, when
         * outlineWidth is positive, goes over them again to stroke shared edges, so every stroke
         * lies on top of all fills.
         */
        fun draw(outlineWidth: Float, outlineBrightness: Float, outlinePresence: Float) {
            // Vertices span 0..width−1, so scaling the result size by 1/(width−1) puts the far
            // corner on the result's edge; a 1001-pixel-wide source drawn 500 pixels wide uses
            // 0.5.
            canvas.scale(canvas.width.toFloat() / (width-1), canvas.height.toFloat() / (height-1))

            paint.style = Paint.Style.FILL
            triangles.forEach { element ->
                if (element.marked == null) {
                    drawPolygon(element)
                }
            }

            if (outlineWidth > 0) {
                triangles.forEach { element ->
                    if (element.marked == null) {
                        drawPolygon(element, true, outlineWidth, outlineBrightness, outlinePresence)
                    }
                }
            }
            paint.style = Paint.Style.STROKE
            paint.color = Color.RED
            paint.strokeWidth = max(1.0, 30.0 / sqrt(triangles.size.toDouble())).toFloat()
        }

        /**
         * Scans every triangle for overlap with t through intercepts; AlgoPointPick narrows the
         * candidates with its grid.
         */
        open fun getInterceptedTriangles(t: Triangle): Collection<Triangle> {
            val interceptedTriangles = HashSet<Triangle>()
            for (r in triangles) {
                if (t.intercepts(r)) {
                    interceptedTriangles.add(r)
                }
            }
            return interceptedTriangles
        }

        open fun drawProblemTriangle(element: Triangle) {
            drawPolygon(element, true)
        }

        open fun drawPoint(element: Point) {
            paint.style = Paint.Style.FILL
            paint.color = Color.RED
            canvas.drawCircle(element.x, element.y, 3.0f, paint)
        }

        /**
         * Memoises getFlatColor per triangle, so the fill pass and the outline pass, which reads
         * each neighbour's colour too, sample each triangle once per draw.
         */
        fun getTriangleColor(triangle: Triangle): Int {
            val color = if (cachedColors.containsKey(triangle)) {
                cachedColors[triangle]!!
            } else {
                getFlatColor(triangle)
            }
            cachedColors.put(triangle, color)
            return color
        }

        /**
         * Builds the triangle in the reused path field, fills it with the cached colour unless
         * noFill, then may stroke shared edges and a mark outline. It always returns with paint in
         * FILL style, so the next fill call is not left stroking.
         */
        fun drawPolygon(t: Triangle, noFill: Boolean = false, outlineWidth: Float = 0.0f, outlineBrightness: Float = 0.0f, outlinePresence: Float = 0.0f) {
            paint.isAntiAlias = false

            val p = path
            p.reset()
            p.moveTo(t.a.x, t.a.y)
            p.lineTo(t.b.x, t.b.y)
            p.lineTo(t.c.x, t.c.y)
            p.close()

            val col = getTriangleColor(t)
            paint.color = col
            if (!noFill) canvas.drawPath(p, paint)

            if (outlineWidth > 0f) {
                paint.style = Paint.Style.STROKE
                // Stroke width scales with the source width: outlineWidth 5 on a 2000-pixel-wide
                // source gives 5·2000·0.0002 = 2 units before the canvas scale.
                paint.strokeWidth = outlineWidth * width * 0.0002f
                paint.strokeJoin = Paint.Join.BEVEL
                paint.isAntiAlias = true
                for (other in t.getAdjacentTriangles()) {
                    // Skips any neighbour whose shared edge has already been handled, which
                    // avoids drawing an edge twice from both sides.
                    if (drawnSegments.contains(Pair(t, other)) || drawnSegments.contains(Pair(other, t))) continue
                    val otherCol = getTriangleColor(other)
                    val subTriBary = getBarycenterColor(t)
                    val othBary = getBarycenterColor(other)
                    val barycenterRgbDistance = Bitmaps.rgbDistance(subTriBary, othBary)
                    // An edge is stroked only when the two barycenter pixels differ by at least
                    // 755·outlinePresence, so threshold 0 strokes every shared edge. The test
                    // reads one pixel per triangle, not the sampled fill colours.
                    if (barycenterRgbDistance >= 755 * outlinePresence) {
                        // The stroke takes the average of the two fill colours with its luminosity
                        // changed by outlineBrightness.
                        paint.color = Bitmaps.changeColorLuminosity(Bitmaps.averageColors(col, otherCol), outlineBrightness)
                        val cseg = t.getCommonSegment(other)
                        if (cseg != null) {
                            canvas.drawLine(cseg.first.x, cseg.first.y, cseg.second.x, cseg.second.y, paint)
                        }
                    }
                    // Recorded whether or not a line was drawn, so the neighbour does not repeat
                    // the test from its side; hull edges have no neighbour and are never stroked.
                    drawnSegments.add(Pair(t, other))
                }
                paint.isAntiAlias = false
            }

            // Marked triangles get an outline in the mark colour that thins as the mesh grows,
            // 30/sqrt(100) = 3 for 100 triangles, never below 1.
            if (t.marked != null) {
                paint.strokeWidth = max(1.0, 30.0/sqrt(triangles.size.toDouble())).toFloat()
                paint.color = t.marked!!
                canvas.drawPath(p, paint)
            }
            paint.style = Paint.Style.FILL
        }

        fun getFlatColor(triangle: Triangle): Int {
            return getInnerSampleAverageColor(triangle, 50)
        }

        /**
         * One pixel at the centroid, used by the outline contrast test.
         */
        fun getBarycenterColor(triangle: Triangle): Int {
            return getColorAt(triangle.getBarycenter())
        }

        /**
         * Truncates toward zero and clamps into the image, so off-image coordinates read the
         * nearest border pixel; (−0.5, 10.9) reads pixel (0, 10).
         */
        fun getColorAt(p: Point): Int {
            val px = max(0, min(width - 1, p.x.toInt()))
            val py = max(0, min(height - 1, p.y.toInt()))
            val color = pixels[px + py * width]
            return color
        }
    }

    /**
     * Adds contourMap, computed when the object is built; this init runs after Algo's, so source,
     * width, height and evalContext are already set.
     */
    open inner class AlgoGaussianDiff(source: Bitmap, gradientMap: Bitmap?, evalContext: EvalContext) : Algo(source, gradientMap, evalContext) {
        var contourMap: Bitmap? = null

        init {
            computeGaussianDiff()
        }

        /**
         * Blurs the source with Bitmaps.blur at 5 and then 1 (5 − 4·it) and hands both bitmaps to
         * the GL program named color_greydiff at width × height; below JELLY_BEAN_MR1 contourMap
         * stays null.
         */
        protected fun computeGaussianDiff() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                val blurred = Array(2, { Bitmaps.blur(source, 5 - 4 * it) })
                val thunk = TypedThunk1<GLFrameBufferWorker.Program> { }
                ImagePerPixelTransformGL.initialize()
                contourMap = GLFrameBufferWorker.runPerPixelProgram(evalContext, blurred, null, "", "color_greydiff", 2312231L, thunk, width, height, 1024)
            }
        }
    }

    /**
     * Reads the contour map as smoothEdgeMap; this init runs after AlgoGaussianDiff's, so
     * contourMap is already computed when it is taken. Fitness is lower where the map's red
     * channel is higher, and getNewPoint moves a split point toward such places.
     */
    open inner class AlgoSmoothEdgeMap(source: Bitmap, gradientMap: Bitmap?, evalContext: EvalContext) : AlgoGaussianDiff(source, gradientMap, evalContext) {
        internal var smoothEdgeMap: Bitmap? = null

        init {
            computeBlurredEdgeMap()
        }

        protected fun computeBlurredEdgeMap() {
            // Shares the same Bitmap reference; nothing further is applied to it.
            smoothEdgeMap = contourMap
        }

        /**
         * Rounds to the nearest pixel, clamps into the image and maps red r to (255 − r)/2, so r =
         * 200 gives 27.5; without a map red reads as 0 and every point scores 127.5.
         */
        fun getFitness(p: Point): Float {
            val px = max(0, min(width - 1, Math.round(p.x)))
            val py = max(0, min(height - 1, Math.round(p.y)))
            val fitness = (255 - Color.red(smoothEdgeMap?.getPixel(px, py) ?: 0)) * 0.5f
            return fitness
        }

        /**
         * Raw red value at a clamped pixel, or 0 without a map; it reads through Bitmap.getPixel,
         * not the pixels copy.
         */
        fun getVal(px: Int, py: Int): Float {
            val x = min(width - 1, max(0, px))
            val y = min(height - 1, max(0, py))
            val fitness = Color.red(smoothEdgeMap?.getPixel(x, y) ?: 0).toFloat()
            return fitness
        }

        /**
         * Central differences of the red channel around the rounded point; values 100 on the left
         * and 140 on the right give gx = 20. At the border clamping repeats the edge pixel, so the
         * difference spans one pixel and is still halved.
         */
        fun computeGradient(p: Point): Point {
            val ppx = Math.round(p.x)
            val ppy = Math.round(p.y)
            val gx = (getVal(ppx + 1, ppy) - getVal(ppx - 1, ppy)) / 2
            val gy = (getVal(ppx, ppy + 1) - getVal(ppx, ppy - 1)) / 2
            return Point(gx, gy)
        }

        fun getNormalizedGradient(p: Point): Point {
            computeGradient(p)
            val mag = sqrt(p.x * p.x + p.y * p.y)
            if (mag != 0f) {
                p.x /= mag
                p.y /= mag
            }
            return p
        }

        /**
         * Starts at the barycenter and takes one step of epsilonDelta along the red-channel
         * gradient, where fitness falls; epsilonDelta = max(1, sqrt(area)/10), so an area of 400
         * gives a step of 2. The step is kept only if it stays inside t and lowers fitness;
         * otherwise the barycenter is returned.
         */
        override fun getNewPoint(t: Triangle): Point? {
            val epsilonDelta = max(1.0, sqrt(t.getArea_2().toDouble()) / 10).toFloat()
            val center = t.getBarycenter() ?: return null
            val centerScore = getFitness(center)
            var bestPoint = Point(center.x, center.y)
            // single gradient descent step, kept only if it stays inside t
            val gradient = computeGradient(center)
            var delta = epsilonDelta
            if (gradient.x != 0f || gradient.y != 0f) {
                val step = vecadd(center, delta, gradient)
                // center is the Point cached by t.getBarycenter, so these writes move the
                // triangle's stored barycenter; the writes at the end leave it equal to the
                // returned point.
                center.x = step.x
                center.y = step.y
                if (t.contains(center)) {
                    if (getFitness(center) < centerScore) {
                        bestPoint = Point(center.x, center.y)
                    }
                    delta = max(1.0f, delta * 0.8f)
                }
            }
            center.x = bestPoint.x
            center.y = bestPoint.y
            return bestPoint
        }

    }

    /**
     * Picks split points from a ranked list made once, not by sampling triangles: one candidate
     * per cell at the strongest red value of the edge map, used highest score first. Triangles
     * live in a HashSet plus a grid whose cells list every triangle whose bounding box touches
     * them, so getSplit finds the containing triangle without scanning the mesh. addTriangle,
     * removeTriangle and getSplit are replaced, since the base versions rely on the ordered
     * LinkedList.
     */
    inner class AlgoPointPick(source: Bitmap, gradientMap: Bitmap?, internal var variability: Float, evalContext: EvalContext) : AlgoSmoothEdgeMap(source, gradientMap, evalContext) {
        /**
         * Candidates in descending score order, read front to back by pickPoint.
         */
        internal var points = ArrayList<Point>()
        internal var pickedPointIndex = 0
        // pour s'assurer de récupérer dans les coordonées d'un point, il faudrait avoir chaque triangle dans tous les cells rencontrés.
        internal var triangleGrid = Array(0, { HashSet<Triangle>() })
        /**
         * Cell side of the triangle grid in source pixels, twice the candidate cell size; it and
         * the two cell counts below are set by getBestPointsInCells.
         */
        internal var triangleGridCellSize = 0.0
        internal var triangleGridCellXSize = 0
        internal var triangleGridCellYSize = 0

        /**
         * Aims for pointCount = max(20, iterations·max(1.1, variability)) candidates by cutting
         * the image into square cells of area surface/pointCount, one candidate each. Example:
         * 1000×800 with 100 iterations and variability 2 gives 200, cells of about 63.25 px, a
         * 16×13 layout and 208 candidates, and a triangle grid of 126.5 px cells, 8×7. It also
         * creates the empty triangle grid, so it must run before any triangle is added.
         */
        fun getBestPointsInCells(iterations: Int): ArrayList<Pair<Point, Float>> {
            val points = ArrayList<Pair<Point, Float>>()
            val avgIterationsPerTriangle = Math.max(1.1f, variability)
            val pointCount = Math.max(20.0f, iterations * avgIterationsPerTriangle)
            val surface = width * height
            var cellSize = sqrt((surface / pointCount).toDouble())
            val xcellmax = ceil(width / cellSize).toInt()
            val ycellmax = ceil(height / cellSize).toInt()
            val pixs = IntArray(width * height)

            triangleGridCellSize = cellSize * 2
            triangleGridCellXSize = ceil(width/triangleGridCellSize).toInt()
            triangleGridCellYSize = ceil(height/triangleGridCellSize).toInt()
            triangleGrid = Array(triangleGridCellXSize*triangleGridCellYSize, { HashSet<Triangle>() })

            smoothEdgeMap!!.getPixels(pixs, 0, width, 0, 0, width, height)

            for (yrange in 0 until ycellmax) {
                val rangeymin = Math.ceil(yrange * cellSize).toInt()
                val rangeymax = Math.min(height - 1,  Math.floor((yrange + 1) * cellSize).toInt())
                for (xrange in 0 until xcellmax) {
                    val rangexmin = Math.ceil(xrange * cellSize).toInt()
                    val rangexmax = Math.min(width - 1, Math.floor((xrange + 1) * cellSize).toInt())
                    var bestPoint = Point(0f, 0f)
                    var best = Int.MIN_VALUE
                    // Their (0, 0) entries sort last, and getSplit drops them because (0, 0) is a
                    // mesh corner and containsStrict rejects vertices.
                    if ((xrange == 0 && yrange == 0) || (xrange == 0 && yrange == ycellmax - 1) ||
                            (xrange == xcellmax - 1 && yrange == 0) || (xrange == xcellmax - 1 && yrange == ycellmax - 1)) {
                        // corner cells keep a (0, 0) point with the lowest score
                    } else {
                        // on fait la vraie répartition
                        for (yito in rangeymin..rangeymax) {
                            for (xito in rangexmin..rangexmax) {
                                // Strictly greater keeps the first maximum in row-major order
                                // within the cell.
                                val sub = Color.red(pixs[xito + width * yito])
                                if (sub > best) {
                                    best = sub
                                    // Each coordinate moves by under 0.1 pixel toward the image
                                    // centre, up in the left or top half and down in the other, so
                                    // a candidate on the border stays within [0, width−1] × [0,
                                    // height−1].
                                    bestPoint = Point(xito + (if (xito < width/2) 0.0f + .1f * rnd.nextFloat() else 0.0f + .1f * -rnd.nextFloat()), yito + (if (yito < height/2) 0.0f + .1f * rnd.nextFloat() else 0.0f + .1f * -rnd.nextFloat()))
                                }
                            }
                        }
                    }
                    points.add(Pair(bestPoint, best.toFloat()))
                }
            }
            return points
        }

        /**
         * Other candidate source: min(3000, 100·iterations) uniformly random points scored by
         * their raw red value; an nb of zero or less gives an empty list.
         */
        fun getSampledPoints(iterations: Int): ArrayList<Pair<Point, Float>> {
            val points = ArrayList<Pair<Point, Float>>()
            val nb = Math.min(3000, iterations * 100)
            var count = 0
            if (nb > 0) do {
                count++
                val point = Point(rnd.nextFloat() * (width-1), rnd.nextFloat() * (height-1))
                val score = getVal(Math.round(point.x), Math.round(point.y))
                points.add(Pair(point, score))
            } while (count < nb)
            return points
        }

        /**
         * A HashSet carries no order, so priority comes from the points list instead.
         */
        override fun initTriangles() {
            triangles = HashSet<Triangle>()
        }

        /**
         * Order matters: candidates are ranked and the grid is built before super.prepareRun adds
         * the two seed triangles through the grid-aware addTriangle. Sorting by negated score puts
         * the highest red values first and the corner entries at Int.MIN_VALUE last.
         */
        override fun prepareRun() {
            var t1 = System.currentTimeMillis()
            val candidatePoints = getBestPointsInCells(iterations)
            points.addAll(candidatePoints.sortedWith(compareBy<Pair<Point, Float>> { -it.second }).map { it.first })

            var t2 = System.currentTimeMillis()
            Log.d(TAG, "%%%%%%%%%%%% point distrib ${iterations} in ${t2 - t1} ms")
            Log.d(TAG, "%%%%%%%%%%%% Triangulate will use ${points.size} points")

            super.prepareRun()
        }

        /**
         * Hands out each candidate once, in order, then null.
         */
        fun pickPoint(): Point? {
            if (pickedPointIndex < points.size) {
                val res = points[pickedPointIndex]
                pickedPointIndex++
                return res
            }
            return null
        }

        /**
         * Consumes candidates until one lies strictly inside a triangle listed in its grid cell,
         * and returns the first such triangle. Candidates on an edge or vertex, or found in no
         * triangle, are logged and dropped for good. Running out throws, which run catches, so the
         * split count is bounded by the candidates as well as by iterations.
         */
        override fun getSplit(): Pair<Triangle, Point?> {
            var p: Point? = null
            // find a point inside a triangle
            do {
                p = pickPoint()
                if (p != null) {
                    // Candidates lie within [0, width−1] × [0, height−1], so the truncated indices
                    // stay below the cell counts; since a triangle is listed in every cell its
                    // bounding box touches, any triangle containing p is in p's cell.
                    val px = (p.x / triangleGridCellSize).toInt()
                    val py = (p.y / triangleGridCellSize).toInt()
                    triangleGrid[px+py*triangleGridCellXSize].forEach { t ->
                        if (t.containsStrict(p!!)) return Pair(t, p)
                    }
                    Log.d(TAG, ">>>>> Couldn't find triangle containing point $p AT ALL in ${width} x ${height}")
                }
            } while (p != null)
            throw RuntimeException("No available points")
        }

        /**
         * Adds to the set and to every cell under the triangle's bounding box.
         */
        override fun addTriangle(t: Triangle) {
            (triangles as HashSet<Triangle>).add(t)
            val bounds = getBoundingTriangleInGrid(t)
            for (y in bounds.top..bounds.bottom) {
                for (x in bounds.left..bounds.right) {
                    triangleGrid[x + y * triangleGridCellXSize].add(t)
                }
            }
        }

        /**
         * Recomputes the cell range from the vertices, which matches the cells used when adding
         * only because vertex coordinates do not change in between.
         */
        override fun removeTriangle(t: Triangle) {
            (triangles as HashSet<Triangle>).remove(t)
            t.delete()
            val bounds = getBoundingTriangleInGrid(t)
            for (y in bounds.top..bounds.bottom) {
                for (x in bounds.left..bounds.right) {
                    triangleGrid[x + y * triangleGridCellXSize].remove(t)
                }
            }
        }

        /**
         * Cell range of the bounding box, inclusive at both ends and clamped to the grid; with
         * 126.5-pixel cells an x span of 100..300 covers cells 0..2. The Rect serves only as four
         * inclusive indices.
         */
        fun getBoundingTriangleInGrid(t: Triangle): Rect {
            val mins = Point(min(min(t.a.x, t.b.x), t.c.x), min(min(t.a.y, t.b.y), t.c.y))
            val maxs = Point(max(max(t.a.x, t.b.x), t.c.x), max(max(t.a.y, t.b.y), t.c.y))
            val minCellX = Math.max(0, Math.min(triangleGridCellXSize-1, Math.floor(mins.x / triangleGridCellSize).toInt()))
            val minCellY = Math.max(0, Math.min(triangleGridCellYSize-1, Math.floor(mins.y / triangleGridCellSize).toInt()))
            val maxCellX = Math.max(0, Math.min(triangleGridCellXSize-1, Math.floor(maxs.x / triangleGridCellSize).toInt()))
            val maxCellY = Math.max(0, Math.min(triangleGridCellYSize-1, Math.floor(maxs.y / triangleGridCellSize).toInt()))

            return Rect(minCellX, minCellY, maxCellX, maxCellY)
        }

        /**
         * Debug draw: a red dot plus the outline of the grid cell holding the point, in source
         * pixel coordinates.
         */
        override fun drawPoint(element: Point) {
            paint.style = Paint.Style.FILL
            paint.color = Color.RED
            canvas.drawCircle(element.x, element.y, 3.0f, paint)
            val px = (element.x / triangleGridCellSize).toInt()
            val py = (element.y / triangleGridCellSize).toInt()
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2.0f
            canvas.drawRect(px*triangleGridCellSize.toFloat(), py*triangleGridCellSize.toFloat(), (px+1)*triangleGridCellSize.toFloat(), (py+1)*triangleGridCellSize.toFloat(), paint)
        }

        override fun drawProblemTriangle(element: Triangle) {
            super.drawProblemTriangle(element)
        }

        /**
         * Same overlap test as the base version but only against triangles listed in the cells
         * under t's bounding box; the set makes a triangle spanning several cells be tested once.
         */
        override fun getInterceptedTriangles(t: Triangle): Collection<Triangle> {
            val interceptedTriangles = HashSet<Triangle>()
            val b = getBoundingTriangleInGrid(t)
            val candidates: MutableSet<Triangle> = HashSet()
            for (y in b.top..b.bottom) {
                for (x in b.left..b.right) {
                    val clist = triangleGrid[x + y * triangleGridCellXSize]
                    candidates.addAll(clist)
                }
            }
            for (r in candidates) {
                if (t.intercepts(r)) {
                    interceptedTriangles.add(r)
                }
            }
            return interceptedTriangles
        }
    }


    /**
     * iterations falls back to count and then to 10; variability sets the candidate density, and
     * stroke_width, brightness and threshold drive the outline pass of draw. The source is
     * processed at its own pixel size and no gradient map is passed.
     */
    override fun eval(task: Task?, source: Bitmap, sourceWidth: Float, sourceHeight: Float, args: HashMap<String, Value>, sha1sig: String, evalContext: EvalContext): Bitmap {
        val iterations = getInt("iterations", args, getInt("count", args, 10))
        val variability = getFloat("variability", args, 2.0f)
        val outlineWidth = getFloat("stroke_width", args, 0.0f)
        val outlineBrightness = getFloat("brightness", args, 1.0f)
        val outlinePresence = getFloat("threshold", args, 0.0f)
        val algo = AlgoPointPick(source, null, variability, evalContext)
        algo.run(iterations)
        algo.draw(outlineWidth, outlineBrightness, outlinePresence)
        return algo.result
    }

}
