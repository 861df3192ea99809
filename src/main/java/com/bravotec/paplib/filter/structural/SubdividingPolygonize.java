/*
 * Turns a bitmap into a flat-shaded mosaic of convex polygons. It starts from one rectangle over
 * the whole image. A run loop then repeatedly picks a polygon and replaces it with the two pieces
 * of a straight cut. After the requested number of iterations, draw fills every polygon with the
 * average of randomly sampled source pixels. The Algo classes decide which polygon to cut and
 * where, while Polygon does the cutting, area measuring and point sampling, all drawing from one
 * static Random that each Algo reseeds to zero.
 */
package com.bravotec.paplib.filter.structural;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.bravotec.paplib.engine.Task;
import com.bravotec.paplib.filter.Constant;
import com.bravotec.paplib.filter.EvalContext;
import com.bravotec.paplib.filter.EvalException;
import com.bravotec.paplib.filter.Filter;
import com.bravotec.paplib.filter.ImageTransform;
import com.bravotec.paplib.filter.Value;
import com.bravotec.util.Bitmaps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

/**
 * Creates polygon and fill them with color.
 */
public class SubdividingPolygonize extends ImageTransform {

    /**
     * Each iteration turns one polygon into two, so the mosaic ends with iterations + 1 pieces.
     */
    public static SubdividingPolygonize create(Filter source, int iterations) {
        SubdividingPolygonize folding = new SubdividingPolygonize();
        folding.setArg("source", source);
        folding.setArg("iterations", new Constant(iterations));
        return folding;
    }

    @Override
    public Bitmap eval(Task task, Bitmap source, float ratioWidth, float ratioHeight, HashMap<String, Value> args, String sha1Children, EvalContext evalContext) throws EvalException {
        // A missing iterations argument falls back to 10, giving 11 polygons.
        int iterations = getInt("iterations", args, 10);

        Algo algo = new AlgoRndMaximizeColorDiff(source);

        // run must come before draw, since draw fills whatever polygons the list holds at that
        // moment.
        algo.run(iterations);
        algo.draw();

        return algo.result;
    }

    @Override
    public Filter copy() {
        SubdividingPolygonize newFilter = new SubdividingPolygonize();
        copyChildren(newFilter);
        return newFilter;
    }

    @Override
    public String getName() {
        return "subdividing_polygonize";
    }

    /**
     * Holds the per-evaluation state: a copy of the source pixels, the output bitmap and its
     * canvas, and the polygon list that run rewrites and draw paints. Subclasses change only how a
     * polygon is chosen and how it is cut.
     */
    protected class Algo {
        /**
         * Row-major copy of the source, read at index x + y * width.
         */
        int[] pixels;
        int width;
        int height;
        ArrayList<Polygon> polygons;

        Bitmap source;
        Bitmap result;
        Canvas canvas;
        Paint paint;
        Path path = new Path();

        public Algo(Bitmap img) {
            source = img;
            width = Math.round(img.getWidth());
            height = Math.round(img.getHeight());
            pixels = new int[width * height];
            img.getPixels(pixels, 0, width, 0, 0, width, height);

            // A freshly created ARGB_8888 bitmap starts fully transparent; only the areas covered
            // by polygons get painted.
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(result);
            paint = new Paint();

            polygons = new ArrayList<>();
            polygons.add(new Polygon(
                    new PointF(0, 0),
                    new PointF(width - 1, 0),
                    new PointF(width - 1, height - 1),
                    new PointF(0, height - 1)));
            // Reseeding the shared generator makes each evaluation replay the same random
            // sequence, as long as nothing else draws from rnd meanwhile.
            rnd.setSeed(0);
        }

        /**
         * Splitting a polygon with three or more vertices yields two pieces with at least three
         * each, so the list grows by one per pass. A smaller polygon would be removed and re-added
         * unchanged.
         */
        public final void run(int iterations) {
            for (int n = 0; n < iterations; ++n) {
                Polygon p = getSplitCandidate();

                Polygon[] split = splitPolygon(p);

                // Polygon does not override equals, so remove drops exactly the chosen instance.
                polygons.remove(p);
                for (Polygon pp : split) {
                    polygons.add(pp);
                }
            }
        }

        /**
         * Default strategy: every polygon is equally likely.
         */
        public Polygon getSplitCandidate() {
            return polygons.get(rnd.nextInt(polygons.size()));
        }

        /**
         * Called to determine how to split polygon of interest. The returned polygons will replace the main one.
         */
        public Polygon[] splitPolygon(Polygon p) {
            int numVerts = p.vertices.size();
            if (numVerts < 3) {
                // No effect, same polygon.
                return new Polygon[]{p};
            }
            // Edge i runs from vertex i to vertex i + 1. Two distinct edges get a random fraction
            // in [0, 1) each, and the loop ends because three or more vertices always leave
            // another index.
            int index0 = rnd.nextInt(numVerts);
            int index1;
            do {
                index1 = rnd.nextInt(numVerts);
            } while (index1 == index0);
            return p.split(index0, rnd.nextFloat(), index1, rnd.nextFloat());
        }

        public final void draw() {
            paint.setStyle(Paint.Style.FILL);
            for (Polygon p : polygons) {
                drawPolygon(p);
            }
        }

        public final void drawPolygon(Polygon p) {
            if (p.vertices.size() < 3) {
                return;
            }
            // The single Path field is reused, so it must be reset per polygon. The path stays
            // open; filling treats the contour as closed from the last vertex back to the first.
            path.reset();
            PointF v0 = p.vertices.get(0);
            path.moveTo(v0.x, v0.y);

            for (int n = 1; n < p.vertices.size(); ++n) {
                PointF v = p.vertices.get(n);
                path.lineTo(v.x, v.y);
            }

            // Colors are sampled again at draw time, so drawing keeps consuming rnd after run.
            int color = getFlatColor(p);
            paint.setColor(color);
            canvas.drawPath(path, paint);
        }

        /**
         * @return The color to be used for fill operation.
         */
        public final int getFlatColor(Polygon p) {
            return getSampleAverageColor(p, 50);
        }

        public int getColorAt(PointF p) {
            // Coordinates are truncated toward zero, then clamped, so (-0.5, 3.9) reads pixel (0,
            // 3).
            int x = Math.max(0, Math.min(width - 1, (int) p.x));
            int y = Math.max(0, Math.min(height - 1, (int) p.y));
            return pixels[x + y * width];
        }

        /**
         * Alpha is dropped: Color.rgb builds an opaque color from the rounded channel means, so
         * two samples with red 10 and 11 give red 11. Callers pass between 3 and 50 samples.
         */
        public int getSampleAverageColor(Polygon p, int samples) {
            float red = 0;
            float green = 0;
            float blue = 0;

            for (int n = 0; n < samples; ++n) {
                PointF pp = p.getRandomPointInside();
                int C = getColorAt(pp);
                red += Color.red(C);
                green += Color.green(C);
                blue += Color.blue(C);
            }
            // We work on floats, round to nearest integral color.
            int c = Color.rgb(
                    Math.round(red / samples),
                    Math.round(green / samples),
                    Math.round(blue / samples));
            return c;
        }
    }

    /**
     * Splits the largest polygons first, through the middle of two edges.
     */
    public class AlgoLargestFirst extends Algo {
        public AlgoLargestFirst(Bitmap image) {
            super(image);
        }

        @Override
        public Polygon getSplitCandidate() {
            // n is drawn on every call, even when the size test alone forces the sort. Between
            // sorts, run appends new pieces at the end, so the tail holds recent pieces rather
            // than the largest.
            int n = rnd.nextInt(10);
            if (n == 0 || polygons.size() < 100) {
                // Sort by area while there are few polygons, otherwise only once in a while.
                Collections.sort(polygons, new Comparator<Polygon>() {
                    @Override
                    public int compare(Polygon o1, Polygon o2) {
                        float a1 = o1.getArea();
                        float a2 = o2.getArea();
                        return a1 < a2 ? -1 : (a1 == a2) ? 0 : 1;
                    }
                });
            }
            // Picks among the last size / 30 entries, at least one. With 300 polygons that is one
            // of the final 10, and below 60 it is always the last.
            Polygon p = polygons.get(polygons.size() - 1 - rnd.nextInt(Math.max(1, polygons.size() / 30)));
            return p;
        }

        @Override
        public Polygon[] splitPolygon(Polygon p) {
            int numVerts = p.vertices.size();
            if (numVerts < 3) {
                // Nothing to split, same polygon.
                return new Polygon[]{p};
            }
            int index0 = rnd.nextInt(numVerts);
            int index1;
            do {
                index1 = rnd.nextInt(numVerts);
            } while (index1 == index0);
            // Cutting at both edge midpoints splits a square between opposite edges into equal
            // halves.
            final float FROM = 0.5f;
            final float TO = 0.5f;
            return p.split(index0, FROM, index1, TO);
        }
    }

    /**
     * Splits the largest polygon, choosing among random cuts the one whose halves differ most in color.
     */
    public class AlgoRndMaximizeColorDiff extends AlgoLargestFirst {
        public AlgoRndMaximizeColorDiff(Bitmap image) {
            super(image);
        }

        @Override
        public Polygon getSplitCandidate() {
            // Sorts fully on every call, ascending by area, and takes the last entry.
            // Collections.sort is stable, so among equal areas the one later in the list wins.
            Collections.sort(polygons, new Comparator<Polygon>() {
                @Override
                public int compare(Polygon o1, Polygon o2) {
                    float a1 = o1.getArea();
                    float a2 = o2.getArea();
                    return a1 < a2 ? -1 : (a1 == a2) ? 0 : 1;
                }
            });
            Polygon p = polygons.get(polygons.size() - 1);
            return p;
        }

        @Override
        public Polygon[] splitPolygon(Polygon p) {
            int numVerts = p.vertices.size();
            if (numVerts < 3) {
                // Nothing to split, same polygon.
                return new Polygon[]{p};
            }
            Polygon[] args = null;
            // Starting at -1 means the first try is kept unless its distance falls below that.
            float maxColorDiff = -1;
            for (int n = 0; n < 50; ++n) {
                int index0 = rnd.nextInt(numVerts);
                // Cut towards the roughly opposite edge.
                int index1 = ((index0 + numVerts / 2) % numVerts);
                // Fractions in [0.3, 0.7) keep the cut ends away from corners.
                final float FROM = 0.3f + rnd.nextFloat() * 0.4f;
                final float TO = 0.3f + rnd.nextFloat() * 0.4f;
                Polygon[] pp = p.split(index0, FROM, index1, TO);

                // The sample count follows the area, one sample per 50 square pixels, clamped to
                // 3..50 and then truncated. An area of 1234 gives 24, 100 gives 3, and 5000 gives
                // 50.
                int C0 = getSampleAverageColor(pp[0], (int) Math.max(3, Math.min(50, pp[0].getArea() / 50)));
                int C1 = getSampleAverageColor(pp[1], (int) Math.max(3, Math.min(50, pp[1].getArea() / 50)));
                float distance = Bitmaps.rgbDistance(C0, C1);

                // The strict comparison keeps the earliest of equally distant candidates.
                if (distance > maxColorDiff) {
                    maxColorDiff = distance;
                    args = pp;
                }
            }
            return args;
        }
    }

    /**
     * Vertex list in boundary order, with barycentre and area cached lazily; nothing clears the
     * caches, so vertices should not change after either is read.
     */
    public static class Polygon {
        public ArrayList<PointF> vertices;
        public PointF barycentre;
        public Float area;

        public Polygon(PointF... vertexes) {
            vertices = new ArrayList<>();
            barycentre = null;
            area = null;
            vertices = com.bravotec.util.Collections.arrayList(vertexes);
        }

        public Polygon(ArrayList<PointF> verts) {
            vertices = new ArrayList<>();
            barycentre = null;
            area = null;
            // The list is copied, but the PointF objects stay shared.
            vertices.addAll(verts);
        }

        /**
         * Cuts from a point on edge index0 to a point on edge index1. Piece a keeps vertices up to
         * index0, both cut points and the vertices after index1; b gets the first cut point,
         * vertices index0 + 1 to index1, and the second cut point. A square split(0, .5, 2, .5)
         * gives a = v0, m01, m23, v3 and b = m01, v1, v2, m23; the cut points are the same PointF
         * objects in both pieces.
         */
        public Polygon[] split(int index0, float from, int index1, float to) {
            Polygon a = new Polygon();
            Polygon b = new Polygon();

            int numVerts = vertices.size();

            // from stays tied to the smaller index, not to the first argument.
            if (index0 > index1) {
                // Swap to make sure 0 < 1.
                int tmp = index1;
                index1 = index0;
                index0 = tmp;
            }

            int state = 0; // is inside phase, outside phase, inside phase.

            for (int n = 0; n < numVerts; ++n) {
                if (state == 0) {
                    // Fill a side vertex while going before v0, then a middle point. Second shape being empty.
                    PointF v = vertices.get(n);
                    a.vertices.add(v);

                    if (n == index0) {
                        // The indices must be distinct. Then index0 lies strictly below index1,
                        // which is at most numVerts - 1, so n + 1 is in range.
                        PointF u = vertices.get(n + 1);
                        PointF mid = Segment.get(v, u, from);
                        a.vertices.add(mid);
                        b.vertices.add(mid);
                        state++;
                    }
                } else if (state == 1) {
                    // Fill b side vertex between v0 and v1, not considering the edge point.
                    PointF v = vertices.get(n);
                    b.vertices.add(v);

                    if (n == index1) {
                        // The modulo wraps the last edge back to vertex 0 when index1 is the final
                        // vertex.
                        PointF u = vertices.get((n + 1) % numVerts);
                        PointF mid = Segment.get(v, u, to);
                        b.vertices.add(mid);
                        a.vertices.add(mid);
                        state++;
                    }
                } else {
                    // Fill a side vertex after A end point, until end.
                    PointF v = vertices.get(n);
                    a.vertices.add(v);
                }
            }

            return new Polygon[]{a, b};
        }

        /**
         * @return The bari center of the polygon.
         */
        public PointF getBarycentre() {
            if (barycentre == null) {
                barycentre = new PointF(0, 0);
                if (!vertices.isEmpty()) {
                    int numVerts = vertices.size();
                    for (int n = 0; n < numVerts; ++n) {
                        PointF p = vertices.get(n);
                        barycentre.x += p.x;
                        barycentre.y += p.y;
                    }
                    barycentre.x /= numVerts;
                    barycentre.y /= numVerts;
                }
            }
            return barycentre;
        }

        public float getArea() {
            // Summing absolute fan triangles is exact here: the first polygon is a rectangle, and
            // a straight cut of a convex polygon leaves convex pieces. Fewer than three vertices
            // cache and return 0.
            if (area == null) {
                area = 0f;
                // Fan out triangles from the first vertex and sum their areas.
                int num = vertices.size();
                if (num < 3) {
                    return 0;
                }

                PointF v1 = vertices.get(0);
                for (int pos = 1; pos < num - 1; ++pos) {
                    PointF v2 = vertices.get(pos);
                    PointF v3 = vertices.get(pos + 1);
                    area += getTriangleArea(v1, v2, v3);
                }
            }
            return area;
        }

        public static float getTriangleArea(PointF v1, PointF v2, PointF v3) {
            // Half the absolute cross product: (0,0), (2,0), (0,2) gives cross 4 and area 2.
            float cross = (v2.x - v1.x) * (v3.y - v1.y) - (v3.x - v1.x) * (v2.y - v1.y);
            return Math.abs(cross) / 2;
        }

        @Override
        public String toString() {
            String str = "Polygon(";
            for (int n = 0; n < vertices.size(); ++n) {
                PointF v = vertices.get(n);
                str += (n == 0 ? "" : "-") + "(" + v.x + "," + v.y + ")";
            }
            return str;
        }

        public PointF getRandomPointInside() {
            int numVerts = vertices.size();
            // A single vertex is returned as the same object, and an empty list makes get throw.
            if (numVerts < 2) {
                return vertices.get(0);
            }
            PointF v0, v1, v2;
            if (numVerts == 3) {
                // For a triangle each bound is 1, so the indices are always 0, 1 and 2; the three
                // draws still advance rnd.
                int n0 = rnd.nextInt(numVerts - 2);
                int n1 = (n0 + 1) + rnd.nextInt(numVerts - 2 - n0);
                int n2 = (n1 + 1) + rnd.nextInt(numVerts - 1 - n1);
                v0 = vertices.get(n0);
                v1 = vertices.get(n1);
                v2 = vertices.get(n2);
            } else {
                // Larger polygons pick one triangle of the fan from vertex 0, weighted by its area.
                float r = rnd.nextFloat() * getArea();
                // r lies in [0, area) and loses each triangle area it passes. k stops at numVerts
                // - 2, so the last triangle takes any rounding remainder. With triangle areas 3
                // and 1 and r = 3.5, k moves to 2, r becomes 0.5, and triangle 0-2-3 is used.
                int k = 1;
                while (k < numVerts - 2 && r >= getTriangleArea(vertices.get(0), vertices.get(k), vertices.get(k + 1))) {
                    r -= getTriangleArea(vertices.get(0), vertices.get(k), vertices.get(k + 1));
                    ++k;
                }
                v0 = vertices.get(0);
                v1 = vertices.get(k);
                v2 = vertices.get(k + 1);
            }
            float beta = rnd.nextFloat();
            float gamma = rnd.nextFloat();

            // Pick a point on edge v1-v2, then interpolate between it and v0.
            float edgeX = v1.x * beta + v2.x * (1.0f - beta);
            float edgeY = v1.y * beta + v2.y * (1.0f - beta);
            // The result is a convex combination of the triangle's corners, so it lies inside.
            // With beta = gamma = 0.5 it is the midpoint between v0 and the middle of v1-v2.
            return new PointF(
                    v0.x * gamma + edgeX * (1.0f - gamma),
                    v0.y * gamma + edgeY * (1.0f - gamma));
        }
    }

    public static class Segment {
        PointF a;
        PointF b;

        Segment(PointF aa, PointF bb) {
            a = aa;
            b = bb;
        }

        /**
         * t = 0 gives aa and t = 1 gives bb. For aa (0,0), bb (10,4) and t = 0.3 the result is (3,
         * 1.2), always as a new PointF.
         */
        public static PointF get(PointF aa, PointF bb, float t) {
            // From a, go to b, use 0<=t<=1 to interpolate points between A and B.
            return new PointF(
                    aa.x * (1 - t) + bb.x * t,
                    aa.y * (1 - t) + bb.y * t);
        }
    }

    /**
     * Shared by every Algo and Polygon; each Algo constructor reseeds it.
     */
    public static Random rnd = new Random();
}
