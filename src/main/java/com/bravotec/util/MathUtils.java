/*
 * Static numeric and geometric helpers: decade rounding, min and max over varargs, relative
 * equality, clamping, GCD and LCM, 2D distances, easing and blending, and builders of 3D point
 * sets. The point builders work together: getRegularyDistributedPoints returns fixed layouts for
 * up to fifteen points, building several of them by joining pole points with rings from
 * circleDistZ through cat. For any other count it falls back to a spiral from pole to pole. No
 * state is shared; every method depends only on its arguments.
 */
package com.bravotec.util;

import android.graphics.PointF;

import com.bravotec.util.math.Vec3;

import java.math.BigInteger;

public class MathUtils {

    /**
     * Scales ref by ten raised to the base-10 logarithm of value/ref, truncated toward zero by the
     * int cast. Example: value 350 and ref 2 give log10(175), about 2.24, so the exponent is 2 and
     * the result is 200.
     */
    public static double getSmallerDecimultiple(double value, double ref) {
        return ref * Math.pow(10, (int) (Math.log(value / ref) / Math.log(10)));
    }

    /**
     * Same as above except the exponent is rounded up with ceil, so value 350 and ref 1 give 1000.
     */
    public static double getLargerDecimultiple(double value, double ref) {
        return ref * Math.pow(10, (int) Math.ceil(Math.log(value / ref) / Math.log(10)));
    }

    /**
     * With no arguments the result stays positive infinity. A NaN argument never passes the <
     * test, so it is ignored.
     */
    public static double min(double... values) {
        double min = Double.POSITIVE_INFINITY;
        for (double val : values) {
            if (val < min) {
                min = val;
            }
        }
        return min;
    }
    /**
     * Mirrors min: no arguments give negative infinity, and NaN entries are skipped.
     */
    public static double max(double... values) {
        double _max = Double.NEGATIVE_INFINITY;
        for (double _value : values){
            if (_value > _max)
                _max = _value;
        }
        return _max;
    }


    /**
     * Checks whether two numbers are approximately equal, to a specified ratio.
     * The operands must have the same sign or one must be zero
     *
     * @param lhs   the first number to compare
     * @param rhs   the second number to compare
     * @param ratio tolerated relative difference
     *
     * @return if two values are approximately equal according to given ratio
     */
    public static boolean approxEqual(double lhs, double rhs, double ratio) {
        // handle quick cases
        if (lhs * rhs < 0) {
            // Opposite signs are never approximately equal, whatever the ratio.
            return false;
        }

        // A zero product means one operand is zero and the division below would fail, so only the
        // exact pair 0 and 0 counts as equal.
        if (lhs * rhs == 0) {
            return lhs == 0 && rhs == 0;
        }

        double a = Math.abs(lhs);
        double b = Math.abs(rhs);

        // Dividing the larger by the smaller makes the test symmetric. Example: 100 and 105 with
        // ratio 0.1 give 1.05 < 1.1, so true, while 100 and 120 give 1.2, so false.
        double min = Math.min(a, b);
        double max = Math.max(a, b);

        // |max| and |min| are non-zero numbers
        return max / min < ratio + 1;
    }


    /**
     * The upper bound is applied last, so when min exceeds max the result is max.
     */
    public static float clamp(float v, float min, float max) {
        return Math.min(max, Math.max(v, min));
    }

    public static double clamp(double v, double min, double max) {
        return Math.min(max, Math.max(v, min));
    }


    /**
     * BigInteger makes the result non-negative for negative inputs, and gcd(0, 0) is 0.
     */
    public static int getGCD(int a, int b) {
        return BigInteger.valueOf(a).gcd(BigInteger.valueOf(b)).intValue();
    }

    /**
     * The product is formed in int before dividing, so a*b must fit in an int. Two zero arguments
     * make the GCD zero, and the division throws ArithmeticException. Example: 4 and 6 give 24 / 2
     * = 12.
     */
    public static int getLCM(int a, int b) {
        return a * b / getGCD(a, b);
    }


    public static float norm(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    public static float distance(PointF a, PointF b) {
        return norm(a.x - b.x, a.y - b.y);
    }

    public static float distance(PointF u, float x, float y) {
        return norm(u.x - x, u.y - y);
    }

    public static float distance(float x1, float y1,
                                 float x2, float y2) {
        return norm(x2 - x1, y2 - y1);
    }

    /**
     * Follows half a cosine wave, so the change is slow near both ends. Value 0 gives from, 1
     * gives to, and 0.5 gives the midpoint because cos(pi/2) is 0. Values outside [0, 1] are not
     * clamped.
     */
    public static float sineEaseInOut(float from, float to, float value) {
        return (from + (float) (1 - Math.cos(value * Math.PI)) / 2 * (to - from));
    }

    /**
     * The first pass sizes the result exactly. The second copies the Vec3 references in segment
     * order.
     */
    public static Vec3[] cat(Vec3[]... segments) {
        int length = 0;
        for (Vec3[] segment : segments) {
            length += segment.length;
        }

        Vec3[] result = new Vec3[length];
        int idx = 0;
        for (Vec3[] segment : segments) {
            for (Vec3 item : segment) {
                result[idx++] = item;
            }
        }

        return result;
    }

    /**
     * Example: n 4 and epsilon 0 give angles 0, pi/2, pi and 3pi/2, which place the points at
     * (radius, 0), (0, radius), (-radius, 0) and (0, -radius) at height z.
     */
    public static Vec3[] circleDistZ(int n, float z, float radius, float epsilon) {
        Vec3[] r = new Vec3[n];
        for (int i = 0; i < n; i++) {
            double angle = 2 * i * Math.PI / n + epsilon;
            r[i] = new Vec3(
                    radius * (float) Math.cos(angle),
                    radius * (float) Math.sin(angle),
                    z);
        }
        return r;
    }

    /**
     * return regularly distributed points around a center, at distance r
     *
     * @param n number of points
     * @param r radius of points from center
     * @return Vec3[n]
     */

    public static Vec3[] getRegularyDistributedPoints(int n, float r) {
        // For r 1 these lengths are about 0.5, 1.732, 0.707, 0.866, 0.577, 1.155 and 0.951, in
        // declaration order.
        float r2 = r / 2;
        float sq3r = (float) Math.sqrt(3) * r;
        float sq2r = (float) Math.sqrt(2) * r / 2;
        float rr = sq3r / 2;
        float r13 = sq3r / 3;
        float r23 = sq3r * 2 / 3;
        float bigalpha = (float) (r * Math.sin(2 * Math.PI / 5));
        switch (n) {
            case 0:
                return new Vec3[0];
            case 1:  // center
                return new Vec3[]{
                        new Vec3(0, 0, 0)
                };

            case 2:
                return new Vec3[]{
                        new Vec3(-r, 0, 0),
                        new Vec3(r, 0, 0)
                };
            // With r 1 the y values -0.577, -0.577 and 1.155 sum to zero, so the centroid sits at
            // the origin.
            case 3:  // planar triangle
                return new Vec3[]{
                        new Vec3(-r, -r13, 0),
                        new Vec3(r, -r13, 0),
                        new Vec3(0, r23, 0)
                };
            case 4: // tetrahedron
                return new Vec3[]{
                        new Vec3(-r, -r13, -r2),
                        new Vec3(r, -r13, -r2),
                        new Vec3(0, r23, -r2),
                        new Vec3(0, 0, r),
                };
            case 5:
                return new Vec3[]{
                        new Vec3(-r * 2 / 3, -r13 * 2 / 3, 0),
                        new Vec3(r * 2 / 3, -r13 * 2 / 3, 0),
                        new Vec3(0, r23 * 2 / 3, 0),
                        new Vec3(0, 0, -r),
                        new Vec3(0, 0, r)
                };
            case 6: // octahedron
                return new Vec3[]{
                        new Vec3(-r, 0, 0),
                        new Vec3(r, 0, 0),
                        new Vec3(0, -r, 0),
                        new Vec3(0, r, 0),
                        new Vec3(0, 0, -r),
                        new Vec3(0, 0, r)
                };
            case 7: // octahedron with center
                return new Vec3[]{
                        new Vec3(0, 0, 0),
                        new Vec3(-r, 0, 0),
                        new Vec3(r, 0, 0),
                        new Vec3(0, -r, 0),
                        new Vec3(0, r, 0),
                        new Vec3(0, 0, -r),
                        new Vec3(0, 0, r)
                };
            case 8: // cube
                return new Vec3[]{
                        new Vec3(-sq2r, -sq2r, -sq2r),
                        new Vec3(sq2r, -sq2r, -sq2r),
                        new Vec3(-sq2r, sq2r, -sq2r),
                        new Vec3(sq2r, sq2r, -sq2r),
                        new Vec3(-sq2r, -sq2r, sq2r),
                        new Vec3(sq2r, -sq2r, sq2r),
                        new Vec3(-sq2r, sq2r, sq2r),
                        new Vec3(sq2r, sq2r, sq2r)
                };
            case 9: // cube with center
                return new Vec3[]{
                        new Vec3(0, 0, 0),
                        new Vec3(-sq2r, -sq2r, -sq2r),
                        new Vec3(sq2r, -sq2r, -sq2r),
                        new Vec3(-sq2r, sq2r, -sq2r),
                        new Vec3(sq2r, sq2r, -sq2r),
                        new Vec3(-sq2r, -sq2r, sq2r),
                        new Vec3(sq2r, -sq2r, sq2r),
                        new Vec3(-sq2r, sq2r, sq2r),
                        new Vec3(sq2r, sq2r, sq2r)
                };
            // Each ring point has radius rr and height plus or minus r/2, so its distance from the
            // origin is sqrt(0.75 + 0.25) * r = r, the same as the poles.
            case 10: // poles and two rings of 4
                return cat(
                        new Vec3[]{
                                new Vec3(0, 0, -r),
                                new Vec3(0, 0, r)
                        },
                        circleDistZ(4, -r2, rr, 0),
                        circleDistZ(4, r2, rr, 0)
                );
            case 11: // center, poles and two rings of 4
                return cat(
                        new Vec3[]{
                                new Vec3(0, 0, 0),
                                new Vec3(0, 0, -r),
                                new Vec3(0, 0, r)
                        },
                        circleDistZ(4, -r2, rr, 0),
                        circleDistZ(4, r2, rr, 0)
                );
            // The upper ring's starting angle is offset by the value sin(2*pi/10), taken as
            // radians, so its points do not line up with the lower ring's.
            case 12: // poles and two rings of 5
                return cat(
                        new Vec3[]{
                                new Vec3(0, 0, -r),
                                new Vec3(0, 0, r)
                        },
                        circleDistZ(5, -bigalpha / 2, bigalpha, 0),
                        circleDistZ(5, bigalpha / 2, bigalpha, (float) Math.sin(2 * Math.PI / 10))
                );
            case 13: // center, poles and two rings of 5
                return cat(
                        new Vec3[]{
                                new Vec3(0, 0, 0),
                                new Vec3(0, 0, -r),
                                new Vec3(0, 0, r)
                        },
                        circleDistZ(5, -bigalpha / 2, bigalpha, 0),
                        circleDistZ(5, bigalpha / 2, bigalpha, (float) Math.sin(2 * Math.PI / 10))
                );
            case 14: // hexagonal
                return cat(
                        new Vec3[]{
                                new Vec3(0, 0, -r),
                                new Vec3(0, 0, r)
                        },
                        circleDistZ(6, -r / 2, r, 0),
                        circleDistZ(6, r2, r, 0)
                );
            case 15: // hexagonal with center
                return cat(
                        new Vec3[]{
                                new Vec3(0, 0, 0),
                                new Vec3(0, 0, -r),
                                new Vec3(0, 0, r)
                        },
                        circleDistZ(6, -r / 2, r, 0),
                        circleDistZ(6, r2, r, 0)
                );
            // The polar angle phi starts at pAlpha/2 and grows by pBeta for each point, while the
            // azimuth theta grows by pAlpha. Example: n 16 gives pAlpha pi/2 and pBeta pi/30, so
            // point 1 has phi about 0.890 and theta pi/2.
            default:
                double pAlpha = 2 * Math.PI / Math.sqrt(n);
                double pBeta = (Math.PI - (1 * pAlpha)) / (n - 1);

                Vec3[] pts = new Vec3[n];
                int i = 0;

                // Index 0 is the south pole and the last index the north pole, so the loop fills
                // indices 1 to n-2.
                pts[i++] = new Vec3(0, 0, -r);

                while (i < n - 1) {
                    double phi = pAlpha * 0.5 + i * pBeta;
                    float sphi = (float) Math.sin(phi) * r;
                    double theta = i * pAlpha;
                    pts[i++] = new Vec3(
                            sphi * (float) Math.cos(theta),
                            sphi * (float) Math.sin(theta),
                            r * (float) Math.cos(phi)
                    );
                }

                pts[i++] = new Vec3(0, 0, r);
                return pts;
        }
    }

    /**
     * Not clamped: between 2 and 6, value 0.5 gives 4, and value 2 extrapolates to 10.
     */
    public static float linearEase(float from, float to, float value) {
        return (from + value * (to - from));
    }

    /**
     * A weighted-sum form of the same blend; a 0, b 8 and fraction 0.25 give 2.
     */
    public static double mix(double a, double b, double fraction) {
        return a * (1 - fraction) + b * fraction;
    }
    public static float mix(float a, float b, float fraction) {
        return a * (1 - fraction) + b * fraction;
    }

}
