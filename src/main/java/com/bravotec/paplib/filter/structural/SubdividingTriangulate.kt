/*
 * Approximates an image with a mesh of flat-coloured triangles. Algo starts from two triangles
 * split along the diagonal between the top-right and bottom-left corners, and keeps a segment list
 * ordered by a priority measure. Each run iteration splits the head segment at its midpoint
 * together with its one or two adjacent triangles, lets positionCenter move the new shared vertex,
 * and re-inserts every touched segment by its new measure. Segments and triangles point at each
 * other and share PointF vertices by reference, so moving one PointF reshapes every triangle that
 * uses it. draw fills each triangle with the average of random colour samples and outlines it, and
 * eval runs AlgoSmoothEdgeMap this way. All random sampling draws from the one companion Random.
 */
package com.bravotec.paplib.filter.structural

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF

import com.bravotec.paplib.engine.Task
import com.bravotec.paplib.filter.Constant
import com.bravotec.paplib.filter.EvalContext
import com.bravotec.paplib.filter.Filter
import com.bravotec.paplib.filter.ImageTransform
import com.bravotec.paplib.filter.Value
import com.bravotec.util.Bitmaps
import com.bravotec.util.Collections
import com.bravotec.util.Log

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.Random

import kotlin.math.max
import kotlin.math.min

/**
 * Filter whose eval turns the source bitmap into the triangle mesh drawing; the nested Algo
 * classes hold all per-run state.
 */
class SubdividingTriangulate : ImageTransform() {

    override fun getName(): String {
        return "subdividing_polygonize"
    }

    /**
     * Edge of the mesh between two shared PointF vertices. triangles holds the one adjacent
     * triangle for an edge on the image border, or two for an interior edge. The split code keeps
     * it in step with each Triangle's u, v and w, and debugValidateModel checks that by identity.
     */
    class Segment internal constructor(internal var a: PointF, internal var b: PointF) {
        /**
         * Cached length, filled by getNorm and cleared by invalidate once a vertex has moved.
         */
        internal var norm: Float? = null
        // cache measure for efficiency
        internal var measure: Float? = null
        // cache triangles for efficiency
        internal var triangles: Array<Triangle>? = null
        /**
         * Cached midpoint from getCenter. The split vertex is this same PointF object, so when
         * positionCenter moves that vertex the cached value moves with it.
         */
        internal var center: PointF? = null

        override fun toString(): String {
            return "(" + a.x + ", " + a.y + ")-(" + b.x + ", " + b.y + ")"
        }

        /**
         * Euclidean length, computed once and cached; for example (0,0)-(3,4) gives 5. After a
         * vertex moves, invalidate must run first, or the old length is returned.
         */
        fun getNorm(): Float {
            if (norm == null) {
                val u = a
                val v = b
                val dx = u.x - v.x
                val dy = u.y - v.y
                norm = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
            }
            return norm!!
        }

        /**
         * Drops the cached length and measure so the next getNorm or measure call recomputes them.
         */
        fun invalidate() {
            norm = null
            measure = null
        }

        /**
         * True when the two segments cross: the intersection of their infinite lines must fall
         * within the extent of both segments. Parallel segments, overlapping ones included, return
         * false because getLineIntersection gives null.
         */
        fun intercepts(s: Segment): Boolean {
            val intersection = getLineIntersection(this, s)
            return intersection != null && segmentContains(this, intersection) && segmentContains(s, intersection)

        }

        /**
         * Midpoint computed once; for example (0,0)-(4,2) gives (2,1). The returned PointF becomes
         * the new vertex when the segment is split.
         */
        fun getCenter(): PointF {
            // cache for later re-use by adjacent triangles
            return if (center != null) {
                center!!
            } else {
                center = PointF((a.x + b.x) / 2f, (a.y + b.y) / 2f)
                center!!
            }
        }

        /**
         * Identity search through triangles, used by debugValidateModel to check that an edge
         * lists the triangle holding it. Throws if triangles was never assigned.
         */
        fun inTriangle(t: Triangle): Boolean {
            for (st in triangles!!) {
                if (st === t) {
                    return true
                }
            }
            return false
        }

        companion object {
            /**
             * Linear interpolation from a (pos 0) to b (pos 1); for example a=(0,0), b=(10,4) and
             * pos 0.25 give (2.5,1). Values outside 0..1 extrapolate along the line.
             */
            fun get(a: PointF, b: PointF, pos: Float): PointF {
                val r = 1 - pos
                return PointF(a.x * r + b.x * pos, a.y * r + b.y * pos)
            }
        }
    }

    /**
     * Face built from three segments that must share endpoints by reference. Vertices a and b come
     * from u, and c comes from v. Comparisons use ===, so a different PointF with equal
     * coordinates is not the same vertex.
     */
    class Triangle internal constructor(var u: Segment, v: Segment, w: Segment) {
        var a: PointF
        var b: PointF
        var c: PointF

        /**
         * Cached result of getArea_2, cleared by invalidate.
         */
        var area: Float? = null
        override fun toString(): String {
            return "Triangle((" + a.x + ", " + a.y + ") - (" + b.x + ", " + b.y + ") - (" + c.x + ", " + c.y + "))"
        }

        /**
         * Picks a point on edge bc with weight k1, then blends it with a using weight k2. Both
         * weights are in [0,1), so the result is a convex combination of the vertices and lies
         * inside or on the triangle. Each call takes two values from the shared rnd.
         */
        fun getRandomPointInside(): PointF {
            val k1 = rnd.nextFloat()
            val k2 = rnd.nextFloat()
            var p = PointF(b.x*k1 + c.x*(1.0f-k1), k1*b.y + (1.0f-k1)*c.y)
            p = PointF(a.x*k2 + p.x*(1.0f-k2), k2*a.y + (1.0f-k2)*p.y)
            return p
        }

        /**
         * Clears the cached area and the cached length and measure of all three edges. This is
         * needed after a vertex PointF is moved in place, because none of these caches notice the
         * move.
         */
        fun invalidate() {
            u.invalidate()
            v.invalidate()
            w.invalidate()
            area = null
        }

        /**
         * Barycentric test: with v0=c-a and v1=b-a, it solves p-a = u*v0 + v*v1 and accepts u>=0,
         * v>=0 and u+v<1, so points on edge bc count as outside. Example: a=(0,0), b=(0,2),
         * c=(2,0), p=(0.5,0.5) give invDenom 1/16 and u=v=0.25, so the result is true.
         */
        fun contains(p : PointF): Boolean {
            // Compute vectors
            val v0 = sub(c, a)
            val v1 = sub(b, a)
            val v2 = sub(p, a)

            // Compute dot products
            val dot00 = dot(v0, v0)
            val dot01 = dot(v0, v1)
            val dot02 = dot(v0, v2)
            val dot11 = dot(v1, v1)
            val dot12 = dot(v1, v2)

            // Compute barycentric coordinates
            val invDenom = 1 / (dot00 * dot11 - dot01 * dot01)
            val u = (dot11 * dot02 - dot01 * dot12) * invDenom
            val v = (dot00 * dot12 - dot01 * dot02) * invDenom

            // Check if point is in triangle
            return u >= 0.0f && v >= 0.0f && u + v < 1.0f
        }

        /**
         * This block runs before the v and w properties below are initialised, so v here is the
         * constructor parameter. c is whichever end of v is not an end of u.
         */
        init {
            this.a = u.a
            this.b = u.b
            this.c = if (v.a !== u.a && v.a !== u.b) v.a else v.b
        }

        /**
         * Swaps a and b when the cross product of (a-b) and (c-b) is negative, which reverses the
         * vertex order. Only the vertex fields change; u, v and w stay as they are.
         */
        fun sortCounterClockwise() {
            val ba = PointF(a.x - b.x, a.y - b.y)
            val bc = PointF(c.x - b.x, c.y - b.y)
            val cross = ba.x * bc.y - ba.y * bc.x
            if (cross < 0) {
                val temp = a
                a = b
                b = temp
            }
        }

        fun isDelaunay(d: PointF): Boolean {
            val result = (a.x - d.x) * ((b.y - d.y) * (c.x * c.x - d.x * d.x + c.y * c.y - d.y * d.y) - (c.y - d.y) * (b.x * b.x - d.x * d.x + b.y * b.y - d.y * d.y))
            return result < 0
        }

        /**
         * Returns the vertex of this triangle that is not an end of s, compared by identity. If a
         * and b are both ends of s, c is returned without a check, so s must be one of this
         * triangle's edges.
         */
        fun getOpposite(s: Segment): PointF {
            if (a !== s.a && a !== s.b) {
                return a
            } else if (b !== s.a && b !== s.b) {
                return b
            }
            return c
        }

        /**
         * Returns the edge that does not touch vertex a, that is, the edge across from it. w is
         * the fallback when u and v both touch a.
         */
        fun getOpposite(a: PointF): Segment {
            if (u.a !== a && u.b !== a) {
                return u
            } else if (v.a !== a && v.b !== a) {
                return v
            }
            return w
        }

        /**
         * Finds the edge joining a and b in either direction; the parameters shadow the vertex
         * fields. If neither u nor v matches, w is returned without a check, so callers must pass
         * two vertices of this triangle.
         */
        fun getSegment(a: PointF, b: PointF): Segment {
            if (u.a === a && u.b === b) {
                return u
            } else if (u.b === a && u.a === b) {
                return u
            } else if (v.a === a && v.b === b) {
                return v
            } else if (v.b === a && v.a === b) {
                return v
            } else {
                return w
            }
        }

        /**
         * Returns the triangle's area, computed once by getTriangleArea and cached until
         * invalidate.
         */
        fun getArea_2(): Float {
            if (area == null) {
                area = getTriangleArea(a, b, c)
            }
            return area!!
        }

        fun hasSegment(segment: Segment): Boolean {
            return u === segment || v === segment || w === segment
        }

        /**
         * Identity check against the three vertex references, not a comparison of coordinates.
         */
        fun hasVertex(a: PointF): Boolean {
            return this.a === a || this.b === a || this.c === a
        }

        /**
         * These properties are initialised here from the constructor parameters, after the init
         * block above has already read those parameters.
         */
        var v: Segment = v
        var w: Segment = w

        companion object {

            /**
             * Half the absolute cross product of B-A and C-A, the plain area whatever the winding.
             * Example: A=(0,0), B=(4,0), C=(0,3) give |0*0 - 3*4|/2 = 6.
             */
            fun getTriangleArea(A: PointF, B: PointF, C: PointF): Float {
                val x1 = B.x - A.x
                val y1 = B.y - A.y
                val x2 = C.x - A.x
                val y2 = C.y - A.y
                val S_2 = Math.abs((x2 * y1 - y2 * x1)) / 2
                return S_2
            }
        }
    }

    /**
     * Holds the mesh for one source bitmap. triangles is the current face set, segments holds
     * every current edge, kept in descending measure order by addSegment, and newSegments holds
     * the edges created in the current iteration. The open measure and positionCenter are the
     * hooks the subclasses override.
     */
    open inner class Algo
    internal constructor(internal var source: Bitmap, internal var gradientMap: Bitmap?, internal var evalContext: EvalContext) {
        internal var path = Path()
        internal var newSegments = ArrayList<Segment>()
        internal var triangles = HashSet<Triangle>()
        internal var segments = LinkedList<Segment>()
        internal var width: Int = 0
        internal var height: Int = 0

        // Row-major copy of the source pixels, read by getColorAt as pixels[x + y*width].
        internal var pixels: IntArray
        // Output bitmap that draw paints into through canvas; eval returns it.
        internal var result: Bitmap

        internal var canvas: Canvas
        internal var paint: Paint

        init {
            width = Math.round(source.width.toFloat())
            height = Math.round(source.height.toFloat())
            pixels = IntArray(width * height)
            source.getPixels(pixels, 0, width, 0, 0, width, height)

            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            canvas = Canvas(result)
            paint = Paint()
            triangles = HashSet()

            // The corners sit at width-1 and height-1 so that they are valid pixel positions. For
            // example, a 400x300 image gives corners (0,0), (399,0), (399,299) and (0,299).
            val P0 = PointF(0f, 0f)
            val P1 = PointF((width - 1).toFloat(), 0f)
            val P2 = PointF((width - 1).toFloat(), (height - 1).toFloat())
            val P3 = PointF(0f, (height - 1).toFloat())
            var s0 = Segment(P0, P1)
            var s1 = Segment(P1, P3)
            var s2 = Segment(P3, P0)
            var s3 = Segment(P3, P2)
            var s4 = Segment(P2, P1)
            // T0 is the top-left half (corners P0, P1, P3) and T1 is the bottom-right half (P1,
            // P3, P2). s1, the diagonal from P1 to P3, is the only edge with two triangles.
            val T0 = Triangle(s0, s1, s2)
            val T1 = Triangle(s1, s3, s4)
            s0.triangles = arrayOf(T0)
            s1.triangles = arrayOf(T0, T1)
            s2.triangles = arrayOf(T0)
            s3.triangles = arrayOf(T1)
            s4.triangles = arrayOf(T1)
            triangles.add(T0)
            triangles.add(T1)
            // The list starts unsorted with the diagonal first, so the first iteration always
            // splits the diagonal whatever measure returns. Later insertions go through
            // addSegment.
            segments.add(s1)
            segments.add(s0)
            segments.add(s2)
            segments.add(s3)
            segments.add(s4)
            // Reseeds the companion Random shared by every instance, so a run repeats the same
            // sample sequence as long as nothing else draws from it in the meantime.
            rnd.setSeed(0)
        }

        // Each iteration takes the top edge, splits it, swaps the old triangles for the new ones,
        // moves the new vertex and re-sorts. removeTriangles reads toSplit.triangles, which
        // splitTriangles leaves pointing at the old faces. Re-sorting must follow positionCenter
        // because moving the vertex changes the measures. A count of 0 or less does nothing.
        fun run(iterationCount: Int) {
            for (i in 0..iterationCount - 1) {
                // newSegments collects the halves and connecting edges made by this split. It is
                // cleared first so that the re-sort below skips only this iteration's edges.
                newSegments.clear()

                val toSplit = getSplitCandidate()

                // split neighboring triangles
                val newVertices = splitTriangles(toSplit)
                // remove original triangles from current set
                removeTriangles(toSplit)

                // Gathers the 2 new triangles of a border split, or the 4 of an interior split;
                // each half lists the triangles on its side.
                val newTriangles = ArrayList<Triangle>()
                for (newVertex in newVertices) {
                    addTriangles(newVertex)
                }
                for (newVertex in newVertices) {
                    for (t in newVertex.triangles!!) {
                        newTriangles.add(t)
                    }
                }

                // positionCenter of newly added vertices
                positionCenter(newVertices[0].b, newTriangles, toSplit)

                // update segment list, re-measure new segments (see measure(segment))
                for (t in newTriangles) {
                    // Edges of the new triangles that already existed form the outer rim of the
                    // split area; each is removed and re-inserted at its new rank. remove returns
                    // false on a repeat, which keeps an edge from being inserted twice.
                    for (s in arrayOf(t.u, t.v, t.w)) {
                        if (!newSegments.contains(s) && segments.remove(s)) {
                            addSegment(s)
                        }
                    }
                }
                // New edges are inserted last, so their measures see the final vertex position.
                for (s in newSegments) {
                    addSegment(s)
                }
                newSegments.clear()

                // Reports the fraction i/iterationCount, so with 10 iterations progress goes 0.0,
                // 0.1, ... 0.9. The key is the filter's hash code.
                if (evalContext.task != null) {
                    evalContext.task.reportProgress(Integer.toString(this@SubdividingTriangulate.hashCode()), i.toFloat() / iterationCount)
                }
            }
        }

        /**
         * Remove triangles from current triangle set
         */
        fun removeTriangles(toSplit: Segment) {
            // Drops the split edge from the list and its old triangles from the set.
            // toSplit.triangles still lists those old faces here, because splitTriangles does not
            // overwrite it.
            segments.remove(toSplit)
            for (t in toSplit.triangles!!) {
                triangles.remove(t)
            }
        }

        // Priority used to order segments, with higher values split first. The base version is
        // plain edge length, so the longest edge is split next.
        open fun measure(s: Segment): Float {
            return s.getNorm()
        }

        /**
         * Add new vertices triangles to current set
         */
        fun addTriangles(newVertex: Segment) {
            // Called for both halves. The halves list different triangles, so each new triangle is
            // added once, and the HashSet would absorb a repeat of the same object anyway.
            for (t in newVertex.triangles!!) {
                triangles.add(t)
            }
        }

        /**
         * Insert in segment priority queue preserving segment order by their measures, so we don't need to sort the list at every iteration
         */
        private fun addSegment(s: Segment) {
            // Linear scan that inserts s before the first segment with a strictly smaller measure,
            // keeping descending order. Ties go after the existing equal ones, and the lowest
            // measure goes to the end; for example [9, 5, 5, 2] with a new 5 becomes [9, 5, 5, 5,
            // 2]. Each insert is O(n) and calls measure on every segment it visits.
            val sm = measure(s)
            var inserted = false
            val i = segments.listIterator()
            while (i.hasNext()) {
                val s2 = i.next()
                if (sm > measure(s2)) {
                    // previous() steps back over s2, so add places s in front of it.
                    i.previous()
                    i.add(s)
                    inserted = true
                    break
                }
            }
            if (!inserted) {
                segments.addLast(s)
            }
        }

        // Logs each adjacent pair where the later segment outranks the earlier one. Indexed get on
        // a LinkedList walks from one end, so this check is quadratic in the segment count.
        fun debugSegmentOrder() {
            for (i in 0..segments.size - 1 - 1) {
                val s1 = segments[i]
                val s2 = segments[i + 1]
                if (measure(s1) < measure(s2)) {
                    Log.d(TAG, "************* PROBLEM! " + s1.toString() + "(" + measure(s1) + ") < " + s2.toString() + "(" + measure(s2) + ")")
                }
            }
        }

        // Averages the red, green and blue channels of samples random points in t and returns an
        // opaque colour, ignoring alpha. With samples = 0 the divisions give NaN, which Math.round
        // maps to 0, so the result is black.
        fun getSampleAverageColor(t: Triangle, samples: Int): Int {
            var r = 0.0f
            var g = 0.0f
            var b = 0.0f
            for (i in 0..samples - 1) {
                val color = getColorAt(t.getRandomPointInside())
                r += Color.red(color).toFloat()
                g += Color.green(color).toFloat()
                b += Color.blue(color).toFloat()
            }
            r /= samples
            g /= samples
            b /= samples
            return Color.rgb(Math.round(r), Math.round(g), Math.round(b))
        }

        // Head of the list, which is the highest measure once the list is ordered. Throws if
        // segments is empty.
        fun getSplitCandidate(): Segment {
            return segments[0]
        }

        /**
         * Split triangle t into two triangles, joining the center of ss to the opposite vertex
         */
        fun split(t: Triangle, ss: Segment, s: Segment, testSegment: Segment): Array<Triangle> {
            // ss is the edge being split, s is its first half (ss.a to centre) and testSegment its
            // second half (centre to ss.b). The new edge ns runs from the centre to t's opposite
            // vertex v0, cutting t into t1 on s's side and t2 on testSegment's side.
            val v0 = t.getOpposite(ss)
            val v1 = s.b
            val ns = Segment(v1, v0)
            newSegments.add(ns)
            // s1 and s2 are t's two other edges, each found by its endpoints, so v0, s.a and
            // testSegment.b must all be vertices of t.
            val s1 = t.getSegment(v0, s.a)
            val s2 = t.getSegment(v0, testSegment.b)
            val t1 = Triangle(ns, s1, s)
            val t2 = Triangle(ns, s2, testSegment)
            // Puts the new face in t's place in each outer edge's adjacency, keeping the slot so
            // that the neighbour on the other side stays where it is. The else branch takes t to
            // be in slot 1 when it is not in slot 0.
            if (s1.triangles!![0] === t) {
                s1.triangles!![0] = t1
            } else {
                s1.triangles!![1] = t1
            }
            if (s2.triangles!![0] === t) {
                s2.triangles!![0] = t2
            } else {
                s2.triangles!![1] = t2
            }
            // Returns [t1, t2] in that order. splitTriangles relies on index 0 touching the first
            // half and index 1 touching the second.
            ns.triangles = arrayOf(t1, t2)
            return ns.triangles!!
        }

        /**
         * Split segment at its center, together with its adjacent triangles
         * @return the two halves of the segment
         */
        fun splitTriangles(toSplit: Segment): Array<Segment> {
            // The centre PointF is shared by both halves and by every new triangle, which is what
            // lets positionCenter move the new vertex for all of them at once.
            val center = toSplit.getCenter()
            val s1 = Segment(toSplit.a, center)
            val s2 = Segment(center, toSplit.b)
            // A border edge has one triangle and yields two new faces.
            if (toSplit.triangles!!.size == 1) {
                val toSplitTriangles = split(toSplit.triangles!![0], toSplit, s1, s2)
                s1.triangles = arrayOf(toSplitTriangles[0])
                s2.triangles = arrayOf(toSplitTriangles[1])
            }
            // An interior edge splits both neighbours, adding two connecting edges and four faces.
            // Each half gets one face from each side, so each half is still an interior edge.
            if (toSplit.triangles!!.size == 2) {
                val toSplitTriangles0 = split(toSplit.triangles!![0], toSplit, s1, s2)
                val toSplitTriangles1 = split(toSplit.triangles!![1], toSplit, s1, s2)
                s1.triangles = arrayOf(toSplitTriangles0[0], toSplitTriangles1[0])
                s2.triangles = arrayOf(toSplitTriangles0[1], toSplitTriangles1[1])
            }

            // The halves go after the connecting edges that split already added, so newSegments
            // ends with s1 and s2.
            newSegments.add(s1)
            newSegments.add(s2)
            return arrayOf(s1, s2)
        }

        // Fills and outlines every triangle, then strokes in red only those segments whose measure
        // is below -8000.
        fun draw() {
            paint.style = Paint.Style.FILL
            for (t in triangles) {
                drawPolygon(t)
            }
            paint.style = Paint.Style.STROKE
            paint.color = Color.RED
            // Stroke width shrinks as the mesh grows: max(1, 100/sqrt(count)) gives 10 px for 100
            // segments and 1 px from 10000 segments on.
            paint.strokeWidth = Math.max(1.0, 100f / Math.sqrt(segments.size.toDouble())).toFloat()
            for (s in segments) {
                if (s.a.x == 1467f && s.a.y == 0f && s.b.x == 1100.25f && s.b.y == 297.75f || s.b.x == 1467f && s.b.y == 0f && s.a.x == 1100.25f && s.a.y == 297.75f) {
                    Log.d(TAG, "corner segment:" + s.toString())
                }
                // With AlgoSmoothEdgeMap's measure, only a very negative fatness term reaches this
                // threshold. From getFattening, that takes an opposite angle of roughly one degree
                // or less.
                if (measure(s) < -8000) {
                    paint.color = Color.RED
                    canvas.drawLine(s.a.x, s.a.y, s.b.x, s.b.y, paint)
                }
            }
        }

        // Fills with getFlatColor, then strokes the same path in black at the size-dependent
        // width, and restores FILL so the next triangle is filled. Each call samples 50 random
        // points, so drawing also advances the shared rnd.
        fun drawPolygon(t: Triangle) {
            paint.isAntiAlias = true
            path.reset()
            path.moveTo(t.a.x, t.a.y)
            path.lineTo(t.b.x, t.b.y)
            path.lineTo(t.c.x, t.c.y)
            path.close()
            val fillColor = getFlatColor(t)
            paint.color = fillColor
            canvas.drawPath(path, paint)

            paint.style = Paint.Style.STROKE
            paint.strokeWidth = Math.max(1.0, 100f / Math.sqrt(segments.size.toDouble())).toFloat()
            paint.color = Color.BLACK
            canvas.drawPath(path, paint)
            paint.style = Paint.Style.FILL
        }

        fun getFlatColor(t: Triangle): Int {
            return getSampleAverageColor(t, 50)
        }

        // Truncates toward zero, then clamps to the image; for example (-3.7, 5.9) reads pixel (0,
        // 5). Points slightly outside the bitmap therefore return an edge pixel.
        fun getColorAt(p: PointF): Int {
            val px = Math.max(0, Math.min(width - 1, p.x.toInt()))
            val py = Math.max(0, Math.min(height - 1, p.y.toInt()))
            return pixels[px + py * width]
        }

        /**
         * Maximum color distance between the vertices of the triangles adjacent to s
         */

        fun getColorDiffOfTriangleVertices(s: Segment): Float {
            // Largest pairwise distance among the vertex colours: three vertices (3 pairs) for a
            // border edge, four vertices (all 6 pairs) for an interior edge. Returns 0 if the edge
            // has no triangles.
            var d = 0.0f
            if (s.triangles!!.size == 1) {
                val ca = getColorAt(s.a)
                val cb = getColorAt(s.b)
                val cc = getColorAt(s.triangles!![0].getOpposite(s))
                d = Math.max(Bitmaps.rgbDistance(ca, cb), Math.max(Bitmaps.rgbDistance(cc, cb), Bitmaps.rgbDistance(ca, cc))).toFloat()
            } else if (s.triangles!!.size == 2) {
                val ca = getColorAt(s.a)
                val cb = getColorAt(s.b)
                val cc = getColorAt(s.triangles!![0].getOpposite(s))
                val cd = getColorAt(s.triangles!![1].getOpposite(s))
                d = Math.max(Math.max(Bitmaps.rgbDistance(ca, cb), Math.max(Bitmaps.rgbDistance(cc, cb), Bitmaps.rgbDistance(ca, cc))),
                        Math.max(Bitmaps.rgbDistance(cc, cd), Math.max(Bitmaps.rgbDistance(cd, cb), Bitmaps.rgbDistance(ca, cd)))).toFloat()
            }
            return d
        }

        // For each adjacent triangle, estimates its average colour from samples points, then takes
        // the largest distance of samples further random points from that average. The result is
        // the maximum over both sides.
        fun getSampledColorDiffOfTriangles(s: Segment, samples: Int): Float {
            var d = 0.0f
            if (s.triangles!!.size >= 1) {
                val polygon = s.triangles!![0]
                val fillColor = getSampleAverageColor(polygon, samples)
                for (j in 0..samples - 1) {
                    val color = getColorAt(polygon.getRandomPointInside())
                    d = Math.max(Bitmaps.rgbDistance(color, fillColor), d)

                }
            }
            if (s.triangles!!.size == 2) {
                val polygon = s.triangles!![1]
                val fillColor = getSampleAverageColor(polygon, samples)
                for (j in 0..samples - 1) {
                    val color = getColorAt(polygon.getRandomPointInside())
                    d = Math.max(Bitmaps.rgbDistance(color, fillColor), d)

                }
            }
            return d
        }

        // Area-weighted mean deviation. For each adjacent triangle, each of samples random points
        // adds its distance from the triangle's sampled average, divided by samples and scaled by
        // ff, the triangle's share of the image area. Large triangles with uneven colour score
        // highest; a triangle covering a tiny area counts for little.
        fun getSampledAvgColorDiffOfTriangles(s: Segment, samples: Int): Float {
            var d = 0.0f
            if (s.triangles!!.size >= 1) {
                val polygon = s.triangles!![0]
                val f = polygon.getArea_2()
                val ff = f / (width * height)
                val fillColor = getSampleAverageColor(polygon, samples)
                for (j in 0..samples - 1) {
                    val color = getColorAt(polygon.getRandomPointInside())
                    d += Bitmaps.rgbDistance(color, fillColor) / samples * ff
                }
            }
            if (s.triangles!!.size == 2) {
                val polygon = s.triangles!![1]
                val f = polygon.getArea_2()
                val ff = f / (width * height)
                val fillColor = getSampleAverageColor(polygon, samples)
                for (j in 0..samples - 1) {
                    val color = getColorAt(polygon.getRandomPointInside())
                    d += Bitmaps.rgbDistance(color, fillColor) / samples * ff
                }
            }
            return d
        }

        // by default the new vertex stays at the segment center
        open fun positionCenter(b: PointF, newTriangles: ArrayList<Triangle>, originalSegment: Segment) {

        }


        /**
         * Check consistency between triangles, segments and vertices, logging any error found
         */
        fun debugValidateModel() {
            // Counts mismatches between triangles and segments. Each triangle's edges must list it
            // back and have their ends among its vertices, and each listed segment's triangles
            // must hold it and both of its ends. Vertex-membership failures in the first loop are
            // counted but not logged.
            var errorCount = 0
            // ensure triangle contains segments
            for (t in triangles) {
                if (!t.u.inTriangle(t)) {
                    errorCount++
                    Log.d(TAG, "Segment " + t.u + " not in parent triangle " + t)
                }
                if (!t.v.inTriangle(t)) {
                    errorCount++
                    Log.d(TAG, "Segment " + t.v + " not in parent triangle " + t)
                }
                if (!t.w.inTriangle(t)) {
                    errorCount++
                    Log.d(TAG, "Segment " + t.w + " not in parent triangle " + t)
                }
                val vertices = HashSet<PointF>()
                vertices.add(t.a)
                vertices.add(t.b)
                vertices.add(t.c)
                if (!vertices.contains(t.u.a)) {
                    errorCount++
                }
                if (!vertices.contains(t.u.b)) {
                    errorCount++
                }
                if (!vertices.contains(t.v.a)) {
                    errorCount++
                }
                if (!vertices.contains(t.v.b)) {
                    errorCount++
                }
                if (!vertices.contains(t.w.a)) {
                    errorCount++
                }
                if (!vertices.contains(t.w.b)) {
                    errorCount++
                }
            }
            // ensure segment belongs to triangle and triangle contains vertices
            for (s in segments) {
                for (t in s.triangles!!) {
                    if (!t.hasSegment(s)) {
                        errorCount++
                        Log.d(TAG, "Triangle " + t + " does not contain child segment " + s)
                    }
                    if (!t.hasVertex(s.a)) {
                        errorCount++
                        Log.d(TAG, "Triangle " + t + " does not contain vertex " + s.a)
                    }
                    if (!t.hasVertex(s.b)) {
                        errorCount++
                        Log.d(TAG, "Triangle " + t + " does not contain vertex " + s.b)
                    }
                }
            }
            if (errorCount == 0) {
                Log.d(TAG, ">>>>>>>>>>>>> model VALIDATED!")
            } else {
                Log.d(TAG, ">>>>>>>>>>>>> model BROKEN! " + errorCount + " + error!")
            }

        }
    }

    /**
     * Moves each new vertex to the sampled position that gives the most regular new triangles.
     * Segments are ranked by their opposite angles plus a small term for vertex colour spread.
     */
    open inner class AlgoGaussianDiff(source: Bitmap, gradientMap: Bitmap?, evalContext: EvalContext) : Algo(source, gradientMap, evalContext) {
        /**
         * Optional map whose red channel lowers a candidate's penalty. When it is null, every
         * candidate gets the same penalty of 255*0.05.
         */
        var contourMap : Bitmap? = null

        /**
         * Trial-and-error search. Each candidate is written into the shared vertex, the new
         * triangles' caches are cleared, and fitness is their summed angle irregularity plus the
         * contour penalty. The lowest score wins and is written back at the end.
         */
        override fun positionCenter(initialPosition: PointF, newTriangles: ArrayList<Triangle>, originalSegment: Segment) {
            var currentPoint = initialPosition
            var bestPoint = initialPosition
            // Candidate count is max(100, 5000/triangles); for example 20 triangles give 250, and
            // 100 or more triangles give 100.
            val iterations = Math.max(100, 5000/triangles.size)
            val dx = originalSegment.b.x - originalSegment.a.x
            val dy = originalSegment.b.y - originalSegment.a.y
            // originalSegment.triangles still holds the pre-split faces with their original
            // vertices, so those faces bound the search area.
            var doubleTriangles = originalSegment.triangles!!
            if(originalSegment.triangles!!.size==2)
            {
                // For an interior edge, the search area is two triangles on the shared edge,
                // possibly replaced by larger ones from getConvexJoinedTriangles.
                doubleTriangles = getConvexJoinedTriangles(originalSegment, originalSegment.triangles!![0], originalSegment.triangles!![1])
            }
            var bestFitness = Float.MAX_VALUE

            for (i in 0..iterations - 1) {
                if (originalSegment.triangles!!.size==2){
                    // Interior edge: a random point in one of the two areas, each picked with
                    // equal odds.
                    currentPoint = doubleTriangles[rnd.nextInt(2)].getRandomPointInside()
                } else {
                    // Border edge: evenly spaced points strictly between the ends at t =
                    // (i+1)/(iterations+1), so with 100 candidates t runs from 1/101 to 100/101.
                    // The vertex stays on the border.
                    val t = (i + 1f) / (iterations + 1f)
                    currentPoint = PointF(originalSegment.a.x + dx * t, originalSegment.a.y + dy * t)
                }
                // Moves the shared vertex to the candidate so that getTrianglesIrregularity2
                // measures the triangles as they would be.
                initialPosition.x = currentPoint.x
                initialPosition.y = currentPoint.y
                // Clears the cached lengths and measures that the move made stale.
                for (tri in newTriangles) {
                    tri.invalidate()
                }
                val x = max(0, min(width - 1, Math.round(initialPosition.x)))
                val y = max(0, min(height - 1, Math.round(initialPosition.y)))
                val contourMapPixel = if (contourMap==null) 0 else contourMap!!.getPixel(x, y)
                val whiteness = 255 - Color.red(contourMapPixel)
                val thisPointFitness = getTrianglesIrregularity2(newTriangles) + whiteness * 0.05f
                // The strict comparison keeps the earliest of equal scores.
                if(thisPointFitness < bestFitness){
                    bestFitness = thisPointFitness
                    bestPoint = currentPoint
                }
            }

            // Diagnostic only: logs when an edge from the chosen point to an end of the split edge
            // crosses the far side of the original triangles. The position is kept either way.
            if(originalSegment.triangles!!.size==2){
                val newSeg1 = Segment(bestPoint, originalSegment.a)
                val newSeg2 = Segment(bestPoint, originalSegment.b)
                val t0a = originalSegment.triangles!![0].getOpposite(originalSegment.a)
                val t1a = originalSegment.triangles!![1].getOpposite(originalSegment.a)
                val t0b = originalSegment.triangles!![0].getOpposite(originalSegment.b)
                val t1b = originalSegment.triangles!![1].getOpposite(originalSegment.b)
                if(newSeg1.intercepts(t0a) || newSeg1.intercepts(t1a) || newSeg2.intercepts(t0b) || newSeg2.intercepts(t1b))
                {
                    Log.d(TAG, "=========================================== PROBLEM!")
                    Log.d(TAG, "original triangles: " + Collections.arrayList(originalSegment.triangles))
                    Log.d(TAG, "joined convex:" + Collections.arrayList(doubleTriangles))
                    Log.d(TAG, "best point:" + bestPoint)

                    if(newSeg1.intercepts(t0a)) {
                        Log.d(TAG, newSeg1.toString()+ " intercepts "+t0a+ " at "+ getLineIntersection(newSeg1, t0a))
                    }
                    if(newSeg1.intercepts(t1a)) {
                        Log.d(TAG, newSeg1.toString()+ " intercepts "+t1a+ " at "+ getLineIntersection(newSeg1, t1a))
                    }
                    if(newSeg2.intercepts(t0b)) {
                        Log.d(TAG, newSeg2.toString()+ " intercepts "+t0b+ " at "+ getLineIntersection(newSeg2, t0b))
                    }
                    if(newSeg2.intercepts(t1b)) {
                        Log.d(TAG, newSeg2.toString()+ " intercepts "+t1b+ " at "+ getLineIntersection(newSeg2, t1b))
                    }
                }
            }

            // Writes the winner into the shared vertex and clears the caches again, since the
            // triangles currently hold the last candidate tried.
            initialPosition.x = bestPoint.x
            initialPosition.y = bestPoint.y
            for (tri in newTriangles) {
                tri.invalidate()
            }
        }

        /**
         * Cached in s.measure as fatness*0.005 + colour spread*0.0001, so wider opposite angles
         * (fatness nearer zero) rank higher. For example, one 90-degree opposite angle gives
         * -0.005, against -0.01 for 60 degrees.
         */
        override fun measure(s: Segment): Float {
            if (s.measure == null) {
                val edgeLength = s.getNorm()
                val diag = width + height
                // fatter triangles should be subdivided first
                val fatness = getFattening(s)
                // prioritize, on the long run, segments where colors differ
                val colorN = getColorDiffOfTriangleVertices(s)
                val edgeSplitMeasure = fatness * 0.005f
                val colorSplitMeasure = colorN * 0.0001f
                s.measure = edgeSplitMeasure + colorSplitMeasure
            }
            return s.measure!!
        }

        protected fun computeGaussianDiff() {
            return
        }

        init {
            computeGaussianDiff()
        }
    }

    /**
     * Ranks segments by length, area-weighted colour deviation and fatness, and nudges each new
     * vertex one gradient step up the red channel of smoothEdgeMap.
     */
    inner class AlgoSmoothEdgeMap internal constructor(source: Bitmap, gradientMap: Bitmap?, evalContext: EvalContext) : AlgoGaussianDiff(source, gradientMap, evalContext) {
        /**
         * Map read through its red channel; when it is null, every read is 0.
         */
        internal var smoothEdgeMap: Bitmap? = null

        /**
         * Fitness is 0.5*(255 - red) at the rounded, clamped point, so redder pixels score lower,
         * which is better. For example red 255 gives 0, red 55 gives 100, and a null map gives
         * 127.5.
         */
        fun getFitness(currentPoint: PointF, newTriangles: ArrayList<Triangle>): Float {
            val x = max(0, min(width - 1, Math.round(currentPoint.x)))
            val y = max(0, min(height - 1, Math.round(currentPoint.y)))
            val edgePixel = if (smoothEdgeMap == null) 0 else smoothEdgeMap!!.getPixel(x, y)
            val edgeFlatness = 255 - Color.red(edgePixel)
            val thisPointFitness = edgeFlatness.toFloat() * 0.5f
            return thisPointFitness
        }

        /**
         * Cached in s.measure as 100*length/(width+height) + area-weighted colour deviation +
         * fatness. For example, a 140 px edge in a 400x300 image adds 100*140/700 = 20, while a
         * 90-degree opposite angle subtracts 1. The colour term uses random samples, so the value
         * depends on the shared rnd and is kept until invalidate.
         */
        override fun measure(s: Segment): Float {
            if (s.measure == null) {
                val edgeLength = s.getNorm() / (width + height)
                // fatter triangles should be subdivided first
                val fatness = getFattening(s)
                // prioritize, on the long run, segments where colors differ
                val aspectRatio = getSampledAvgColorDiffOfTriangles(s, 50)

                val edgeSplitMeasure = edgeLength * 100
                val colorSplitMeasure = aspectRatio * 1
                val fatnessSplitMeasure = fatness * 1
                s.measure = edgeSplitMeasure + aspectRatio * 1 + fatnessSplitMeasure
            }
            return s.measure!!
        }

        /**
         * Alternative ranking by colour deviation alone. Any segment whose fatness is below -40
         * drops to about -100000, which sends it to the end of the list; for a single triangle
         * that means an opposite angle under about 13 degrees.
         */
        fun measure2(s: Segment): Float {
            if (s.measure == null) {
                val edgeLength = s.getNorm()
                val diag = width + height
                // fatter triangles should be subdivided first
                val fatness = getFattening(s)
                // prioritize, on the long run, segments where colors differ
                val aspectRatio = getSampledAvgColorDiffOfTriangles(s, 50)

                s.measure = when {
                    fatness < -40 -> (-100000 + aspectRatio).toFloat()
                    else -> aspectRatio
                }
            }
            return s.measure!!
        }

        /**
         * For an interior edge, accepts the point if neither new edge to an end of the split edge
         * crosses the far sides of the original triangles. For a border edge, the point must
         * project within the original edge, since segmentContains checks only the projection.
         */
        fun isAcceptablePosition(currentPoint: PointF, originalSegment: Segment): Boolean {
            if(originalSegment.triangles!!.size==2){
                val newSeg1 = Segment(currentPoint, originalSegment.a)
                val newSeg2 = Segment(currentPoint, originalSegment.b)
                val t0a = originalSegment.triangles!![0].getOpposite(originalSegment.a)
                val t1a = originalSegment.triangles!![1].getOpposite(originalSegment.a)
                val t0b = originalSegment.triangles!![0].getOpposite(originalSegment.b)
                val t1b = originalSegment.triangles!![1].getOpposite(originalSegment.b)
                return !(newSeg1.intercepts(t0a) || newSeg1.intercepts(t1a) || newSeg2.intercepts(t0b) || newSeg2.intercepts(t1b))
            } else {
                return segmentContains(originalSegment, currentPoint)
            }
        }

        protected fun computeBlurredEdgeMap() {
            return
        }

        /**
         * Red channel at clamped coordinates, so reads beyond the border repeat the edge pixel.
         */
        fun getVal(x: Int, y: Int): Float {
            val xx = min(width - 1, max(0, x))
            val yy = min(height - 1, max(0, y))
            val pixel = if (smoothEdgeMap == null) 0 else smoothEdgeMap!!.getPixel(xx, yy)
            return Color.red(pixel).toFloat()
        }

        /**
         * Central difference at the rounded point: ((f(x+1)-f(x-1))/2, (f(y+1)-f(y-1))/2); for
         * example red 10 on the left and 30 on the right give an x component of 10. Clamping in
         * getVal turns this into a one-sided half-difference at the border.
         */
        fun computeGradient(p: PointF): PointF {
            val pr = PointF(Math.round(p.x).toFloat(), Math.round(p.y).toFloat())
            return PointF(
                    (getVal(pr.x.toInt() + 1, pr.y.toInt()) - getVal(pr.x.toInt() - 1, pr.y.toInt())) / 2,
                    (getVal(pr.x.toInt(), pr.y.toInt() + 1) - getVal(pr.x.toInt(), pr.y.toInt() - 1)) / 2)
        }

        /**
         * Scales the gradient to unit length. A zero gradient is returned unchanged, which avoids
         * dividing by zero.
         */
        fun getNormalizedGradient(p: PointF): PointF {
            val gradient = computeGradient(p)
            val len = Math.sqrt((gradient.x * gradient.x + gradient.y * gradient.y).toDouble()).toFloat()
            if (len != 0.0f) {
                gradient.x /= len
                gradient.y /= len
            }
            return gradient
        }

        /**
         * Takes one step from the midpoint along the raw gradient, scaled by factor. The step is
         * kept only if isAcceptablePosition holds and fitness falls below the midpoint's;
         * otherwise the vertex stays at the midpoint. With a null smoothEdgeMap the gradient is
         * zero and nothing moves.
         */
        override fun positionCenter(initialPosition: PointF, newTriangles: ArrayList<Triangle>, originalSegment: Segment) {
            var tArea = 0f
            for(t in newTriangles){
                tArea += t.getArea_2()
            }
            val sqrtS = Math.sqrt(tArea.toDouble())
            // The step scale grows with the size of the new triangles: max(1, sqrt(total
            // area)/10), so a total area of 10000 px² gives 10.
            var factor = Math.max(1.0, sqrtS/10).toFloat()
            var iterations = 50
            var currentPoint = initialPosition
            val bestFitness = getFitness(currentPoint, newTriangles)
            // A copy, because initialPosition is changed below and bestPoint must keep the
            // starting position.
            var bestPoint = PointF(currentPoint.x, currentPoint.y)

            val gradient = computeGradient(currentPoint)
            if (gradient.x != 0.0f || gradient.y != 0.0f) {
                currentPoint = vecadd(currentPoint, factor, gradient)
                initialPosition.x = currentPoint.x
                initialPosition.y = currentPoint.y
                if (isAcceptablePosition(currentPoint, originalSegment)) {
                    val thisFitness = getFitness(currentPoint, newTriangles)
                    if (thisFitness < bestFitness) {
                        bestPoint = PointF(currentPoint.x, currentPoint.y)
                    }
                }
                // After a step, the log shows 51 iterations and 0.8 times the factor (10 becomes
                // 8.0). With a zero gradient it shows 50 and the unchanged factor.
                factor = Math.max(1.0f, factor * 0.8f)
                iterations++
            }
            initialPosition.x = bestPoint.x
            initialPosition.y = bestPoint.y

            Log.d(TAG, ">>>> Gradient iterations : " + iterations + " step :  " + factor)

            // Clears the caches for the final position, even when that position did not change.
            for (tri in newTriangles) {
                tri.invalidate()
            }
        }

        init {
            computeBlurredEdgeMap()
        }
    }

    /**
     * Reads iterations (default 10) and builds an AlgoSmoothEdgeMap over src with no gradient map.
     * It runs the splits, draws, and returns the new bitmap; src is only read.
     */
    override fun eval(task: Task,
                      src: Bitmap,
                      rx: Float,
                      ry: Float,
                      args: HashMap<String, Value>,
                      sha1sig: String,
                      evalContext: EvalContext): Bitmap {
        val iterations = Filter.getInt("iterations", args, 10)
        val algorithm = AlgoSmoothEdgeMap(src, null, evalContext)
        algorithm.run(iterations)
        algorithm.draw()
        return algorithm.result
    }

    override fun copy(): Filter {
        val result = SubdividingTriangulate()
        copyChildren(result)
        return result
    }

    companion object {

        /**
         * One generator for all instances. Algo's constructor reseeds it to 0, and sampling in
         * measure, drawing and positionCenter all advance it, so results depend on the order of
         * those calls.
         */
        var rnd = Random()

        /**
         * Sets the source filter and a constant iterations argument, which eval reads with a
         * default of 10.
         */
        fun create(source: Filter, iterations: Int): SubdividingTriangulate {
            val filter = SubdividingTriangulate()
            filter.setArg("source", source)
            filter.setArg("iterations", Constant(iterations))
            return filter
        }

        fun sub(a : PointF, b : PointF) : PointF{
            return PointF(a.x - b.x, a.y - b.y)
        }

        fun dot(u : PointF, v : PointF) : Float {
            return u.x * v.x + u.y * v.y
        }

        fun getTrianglesIrregularity(triangles: ArrayList<Triangle>): Float {
            var irregularity = 0.0f
            for (t in triangles) {
                irregularity += getTriangleIrregularity(t)
            }
            return irregularity
        }

        fun getTrianglesIrregularity(vararg triangles: Triangle): Float {
            var irregularity = 0.0f
            for (t in triangles) {
                irregularity += getTriangleIrregularity(t)
            }
            return irregularity
        }

        /**
         * For example, a 3-4-5 triangle gives 5/3-1 ≈ 0.67, and a zero-length edge gives
         * Float.MAX_VALUE. It reads the cached edge lengths, so the edges must be invalidated
         * after a vertex moves.
         */
        fun getTriangleIrregularity(t: Triangle): Float {
            // ratio of longest to shortest edge, 0 for an equilateral triangle
            var irregularity = 0.0f
            val n0 = t.u.getNorm()
            val n1 = t.v.getNorm()
            val n2 = t.w.getNorm()
            val max = Math.max(Math.max(n0, n1), n2)
            val min = Math.min(Math.min(n0, n1), n2)
            irregularity = if (min == 0.0f) {
                java.lang.Float.MAX_VALUE
            } else {
                max / min - 1
            }
            return irregularity
        }



        fun getTrianglesIrregularity2(triangles: ArrayList<Triangle>): Float {
            var irregularity = 0.0f
            for (t in triangles) {
                irregularity += getTriangleIrregularity2(t)
            }
            return irregularity
        }

        fun getTrianglesIrregularity2(vararg triangles: Triangle): Float {
            var irregularity = 0.0f
            for (t in triangles) {
                irregularity += getTriangleIrregularity2(t)
            }
            return irregularity
        }

        /**
         * Sums 1/(1-cos) over the three interior angles, at a, then b, then c. Each term is 1 for
         * a right angle and 2 for 60 degrees, and grows without bound as an angle closes. An
         * equilateral triangle scores 6 and a right isosceles one about 7.83. A zero-length side
         * or zero angle returns Float.MAX_VALUE.
         */
        fun getTriangleIrregularity2(t: Triangle): Float {
            var pondered_average_of_half_angles = 0.0f
            val ba = sub(t.b, t.a)
            val ca = sub(t.c, t.a)
            val cb = sub(t.c, t.b)
            val ba_norm = Math.sqrt(dot(ba, ba).toDouble()).toFloat()
            val ca_norm = Math.sqrt(dot(ca, ca).toDouble()).toFloat()
            val cb_norm = Math.sqrt(dot(cb, cb).toDouble()).toFloat()
            if (ba_norm == 0.0f || ca_norm == 0.0f || cb_norm == 0.0f) {
                return java.lang.Float.MAX_VALUE
            }
            val cos0 = dot(ba, ca) / (ba_norm * ca_norm)
            if (cos0 >= 1) {
                return java.lang.Float.MAX_VALUE
            }
            pondered_average_of_half_angles += 1f / (1f - cos0)

            // Negated because ba points away from b; the result is the cosine of the angle at b.
            val cos1 = -dot(ba, cb) / (ba_norm * cb_norm)
            if (cos1 >= 1) {
                return java.lang.Float.MAX_VALUE
            }
            pondered_average_of_half_angles += 1f / (1f - cos1)

            val cos2 = dot(cb, ca) / (cb_norm * ca_norm)
            if (cos2 >= 1) {
                return java.lang.Float.MAX_VALUE
            }
            pondered_average_of_half_angles += 1f / (1f - cos2)
            return pondered_average_of_half_angles
        }


        /**
         * Measure "neediness" of edge to be split into 2 parts
         */
        fun getFattening(s: Segment): Float {
            // For each adjacent triangle, adds -1/(1-cos) of the angle at the vertex opposite s:
            // -1 for 90 degrees, -2 for 60 and about -0.67 for 120. Values nearer zero therefore
            // mean wider opposite angles. A zero-length side or zero angle returns
            // Float.MIN_VALUE, the smallest positive float, and drops any sum so far.
            var f = 0.0f
            for (t in s.triangles!!) {
                val p = t.getOpposite(s)
                val a = s.a.x - p.x
                val b = s.a.y - p.y
                val c = s.b.x - p.x
                val d = s.b.y - p.y
                val na = Math.sqrt((a * a + b * b).toDouble()).toFloat()
                val nb = Math.sqrt((c * c + d * d).toDouble()).toFloat()
                if (na == 0.0f || nb == 0.0f) {
                    return java.lang.Float.MIN_VALUE
                }
                val cosAlpha = (a * c + b * d) / (na * nb)
                if (cosAlpha >= 1) {
                    return java.lang.Float.MIN_VALUE
                }
                f += (-1 / (1 - cosAlpha))
            }
            return f
        }

        /**
         * Given two triangles that share commonSegment, returns two sampling areas on that edge.
         * sT and sV are t1's other edges, sR and sU are t2's; after the swap, each pair (sT,sR)
         * and (sU,sV) touches opposite ends of commonSegment. Where a pair's lines meet within one
         * of its edges, that side's triangle is replaced by commonSegment joined to the meeting
         * point. The second pair can overwrite the first replacement. Replacements have no
         * triangles arrays and serve only getRandomPointInside.
         */
        fun getConvexJoinedTriangles(commonSegment: Segment, t1: SubdividingTriangulate.Triangle, t2: SubdividingTriangulate.Triangle) : Array<Triangle>
        {
            var sT : Segment;
            var sV : Segment;
            if(t1.u === commonSegment){
                sT = t1.v
                sV = t1.w
            } else if (t1.v === commonSegment) {
                sT = t1.u
                sV = t1.w
            } else {
                sT = t1.u
                sV = t1.v
            }
            var sR : Segment;
            var sU : Segment;
            if(t2.u === commonSegment){
                sR = t2.v
                sU = t2.w
            } else if (t2.v === commonSegment) {
                sR = t2.u
                sU = t2.w
            } else {
                sR = t2.u
                sU = t2.v
            }
            // Make sure that sT (adjacent to common segment on t1) and sR (adjacent to common segment on t2) do not share a vertex
            if(sT.a===sR.a || sT.b===sR.a || sT.a===sR.b || sT.b===sR.b) {
                val swap = sU
                sU = sR;
                sR = swap;
            }
            val doubleTriangles = arrayOf(t1, t2)
            val intersection1 = getLineIntersection(sT, sR)
            if(intersection1!=null) {
                if(segmentContains(sT, intersection1)){
                    doubleTriangles[0] = Triangle(commonSegment, Segment(commonSegment.a, intersection1), Segment(commonSegment.b, intersection1))
                } else if(segmentContains(sR, intersection1)){
                    doubleTriangles[1] = Triangle(commonSegment, Segment(commonSegment.a, intersection1), Segment(commonSegment.b, intersection1))
                }
            }
            val intersection2 = getLineIntersection(sU, sV)
            if(intersection2!=null) {
                if(segmentContains(sV, intersection2)){
                    doubleTriangles[0] = Triangle(commonSegment, Segment(commonSegment.a, intersection2), Segment(commonSegment.b, intersection2))
                } else if(segmentContains(sU, intersection2)){
                    doubleTriangles[1] = Triangle(commonSegment, Segment(commonSegment.a, intersection2), Segment(commonSegment.b, intersection2))
                }
            }
            return doubleTriangles;
        }

        /**
         * Intersection of the infinite lines through p and q, or null when they are exactly
         * parallel. Example: p (0,0)-(2,2) and q (0,2)-(2,0) give r=(2,2), s=(2,-2), sxr=8 and
         * u=(0*2+2*2)/8=0.5, so the point is (1,1). The point may lie outside both segments;
         * callers check it with segmentContains.
         */
        fun getLineIntersection(p:Segment, q:Segment) : PointF?{
            var r = PointF(p.b.x - p.a.x, p.b.y - p.a.y)
            var s = PointF(q.b.x - q.a.x, q.b.y - q.a.y)

            var sxr : Float = r.y * s.x - r.x * s.y;    // "Cross product"
            // If s x r = 0 then the two lines are parallel, so there's either no intersection or an infinite number of intersections
            if(sxr == 0f){
                return null;
            }
            // u := (p-q) x r / (s x r)
            var u = ((p.a.x - q.a.x) * r.y + (q.a.y - p.a.y) * r.x) / sxr
            // The lines intersect at q + u s
            return PointF(q.a.x + s.x * u, q.a.y + u * s.y)
        }

        /**
         * Projects point onto the segment's line and accepts a parameter in [0,1]. Distance from
         * the line is not checked, so callers pass points already on it. Example: (0,0)-(4,0) with
         * (5,0) gives 20/16 = 1.25, so the result is false. A zero-length segment gives 0/0 = NaN
         * and returns false.
         */
        fun segmentContains(segment : Segment, point : PointF) : Boolean {
            var inner = (point.x-segment.a.x)*(segment.b.x-segment.a.x) + (point.y-segment.a.y)*(segment.b.y-segment.a.y)
            var n = segment.getNorm()
            var innerCorrected = inner / (n * n)
            return innerCorrected >= 0.0f && innerCorrected <= 1.0f
        }

        /**
         * Returns currentPoint + multiplier*dir; positionCenter uses it for its gradient step.
         */
        fun vecadd(currentPoint : PointF, multiplier : Float, dir : PointF) : PointF {
            return PointF(currentPoint.x + dir.x * multiplier, currentPoint.y + multiplier * dir.y);
        }





        /**
         * Prints to stderr the intersection of the lines through (4,0)-(3,1) and (0,0)-(3,3),
         * expected at s0 = (2,2). It then prints the areas getConvexJoinedTriangles builds for two
         * triangles sharing the edge (3,3)-(3,1).
         */
        fun testConvexJoin(){

            var start = PointF(0f, 0f)
            var end = PointF(3f, 1f)
            var testPoint = PointF(3f, 3f)
            var testPoint2 = PointF(4f, 0f)
            var s0 = PointF(2f, 2f)

            var s1 = Segment(start, end)
            var s2 = Segment(start, testPoint)
            var s3 = Segment(testPoint, end)
            var s4 = Segment(testPoint2, end)
            var s5 = Segment(testPoint, testPoint2)

            var intSV = getLineIntersection(s4, s2)
            System.err.println("======== intSV = "+intSV + " vs "+s0)

            var t0 = Triangle(s1, s2, s3)
            var t1 = Triangle(s3, s5, s4)
            var doubleTriangles = getConvexJoinedTriangles(s3, t0, t1);
            System.err.println("======== joined convex = "+doubleTriangles[0]+" and "+doubleTriangles[1])
        }

        fun test(){
            testConvexJoin();
        }

    }



}
