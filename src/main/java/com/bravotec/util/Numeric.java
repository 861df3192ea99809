package com.bravotec.util;

import android.graphics.Color;
import android.graphics.PointF;

import java.util.Random;

public class Numeric {

    final static private String TAG = "Numeric";
    final static private Random RANDOM = new Random();

    public static int rnd(int max) {
        // max must be positive, otherwise Random throws IllegalArgumentException. The result is in
        // [0, max).
        return RANDOM.nextInt(max);
    }

    public static int rndRange(int min, int max) {
        // max is exclusive and must be greater than min.
        return min + RANDOM.nextInt(max - min);
    }

    public static float rndReal(float max) {
        return RANDOM.nextFloat() * max;
    }

    public static float rndRealRange(float min, float max) {
        return min + RANDOM.nextFloat() * (max - min);
    }

    /**
     * Returns true with probability duration * frequency. A product of 1 or more always gives
     * true.
     */
    public static boolean randomOccurence(float duration, float frequency) {
        return (Numeric.rndReal(1) < duration * frequency);
    }


    public static float distance(float x1, float y1,
                                 float x2, float y2) {
        // The x difference is x1 - x2 and the y difference is y2 - y1. The signs do not matter
        // because both are squared.
        return (float) Math.sqrt(sqr(x1 - x2) + sqr(y2 - y1));
    }

    public static float norm(float x, float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Twice the signed area of the triangle a, b, c.
     *
     * @param a origin
     * @param b test point 1
     * @param c test point 2
     * @return positive if a, b, c turn counter-clockwise, negative if clockwise, 0 if aligned
     */
    public static float counterClockWise(PointF a, PointF b, PointF c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    public static int interpolateColor(int a, int b, float t) {
        return Color.argb(
                Math.round(interpolate(Color.alpha(a), Color.alpha(b), t)),
                Math.round(interpolate(Color.red(a), Color.red(b), t)),
                Math.round(interpolate(Color.green(a), Color.green(b), t)),
                Math.round(interpolate(Color.blue(a), Color.blue(b), t))
        );
    }

    public static float getAngle(
            final float originX, final float originY,
            final float endX, final float endY) {
        float diffX = endX - originX;
        float diffY = endY - originY;
        // lengths
        float a = norm(diffX, diffY);

        if (a == 0) {
            return 0;
        }

        // The arcsine gives the range [-PI/2, PI/2], and mirroring for negative diffX covers the
        // left half. The result then lies in (-PI/2, 3PI/2], not (-PI, PI].
        float angle = (float) Math.asin(diffY / a);
        if (diffX < 0) {
            angle = (float) Math.PI - angle;
        }
        return angle;
    }

    /**
     * get the min or max value of a range possibly constrained.
     * at ratio 0, returns min so that the min of range (with delta length) bounded to minBound is equal to minBound
     * at ratio 1, returns max so that the max of range (with delta length) bounded to maxBound is equal to maxBound
     *
     * @param ratio    [0..1, can be percentage shifted]
     * @param pos      target position
     * @param len      length of final range
     * @param minBound pos might be lower than this bound
     * @param maxBound pos might be higher than this bound
     * @return value in range
     */
    public static float valueOfRatioInBoundedRange(float ratio, float pos, float len, float minBound, float maxBound) {
        float l2 = len / 2;
        float min = pos - l2;
        float max = pos + l2;
        // Shifts the window back inside the bounds while keeping its length where possible.
        // Example: pos 1, len 4, bounds [0, 10] gives [0, 4]. If len exceeds the bounds, the
        // window is clipped to them.
        if (min < minBound) {
            max = Math.min(maxBound, len + minBound);
            min = minBound;
        } else if (max > maxBound) {
            min = Math.max(minBound, maxBound - len);
            max = maxBound;
        }

        return min * (1 - ratio) + max * ratio;
    }

    /**
     * @param x flattening factor [-1, 1]
     * @param y evaluation factor [0, 1]
     * @return curve_transform with speedup in middle at x>0, or slow down at x<0
     */
    public static float sCurve(float x, float y) {
        if (x >= 1) {
            return y < 0.5f ? 0 : 1;
        }
        if (x <= -1) {
            return y <= 0 ? 0 : y >= 1 ? 1 : 0.5f;
        }
        if (x == 0) {
            return y;
        }

        // flatten_factor (-1 to 1) is mapped to an exponent for each half
        float expt = (float) ((x / 2 + 0.5f) / (1 - (x / 2 + 0.5f)));
        // Each half is scaled to [0, 1], raised to the power and then scaled back, so the curve
        // passes through (0.5, 0.5).
        if (y < 0.5f) {
            return (float) (Math.pow(y * 2.f, expt) / 2);
        } else {
            return (float) (1 - Math.pow(2 - y * 2.f, expt) / 2);
        }
    }

    /**
     * @param x flattening factor [-1, 1]
     * @param y evaluation factor [0, 1]
     * @return curve_transform with middle using values more to the nearest
     * side (greatly better with x=-1, better with x=0.5)
     */
    public static float imbalanceCurve(float x, float y) {
        if (x <= -1) {
            return y <= 0 ? 0 : 1;
        } else if (x == 1) {
            return y >= 1 ? 1 : 0;
        }
        float exp;

        if (x <= 0) {
            exp = x + 1;  // (0-1]
        } else {
            // Maps x in (0, 1) to an exponent above 1. Example: x = 0.5 gives 2.
            exp = (float) (1 / (1 - x));
        }
        return (float) Math.pow(y, exp);
    }

    public static float interpolate(float r1, float r2, float t) {
        // t is clamped to [0, 1] here. Because interpolateColor relies on this, its channels stay
        // within 0..255.
        if (t <= 0) {
            return r1;
        } else if (t >= 1) {
            return r2;
        }
        return (1 - t) * r1 + t * r2;
    }


    public static double sqr(double x) {
        return x * x;
    }

    public static float sqr(float x) {
        return x * x;
    }

    public static int sqr(int x) {
        return x * x;
    }

    public static float sqrDistance(float x1, float y1,
                                    float x2, float y2) {
        float tmpx = x1 - x2;
        float tmpy = y1 - y2;
        return (tmpx * tmpx + tmpy * tmpy);
    }

    public static float sqrNorm(float x, float y) {
        return x * x + y * y;
    }


    public static class Rnd {

        int m_w = 1;
        int m_z = 1;

        public Rnd() {
            // Both seeds come from the clock. The +1 keeps the second seed from matching the first
            // when both calls return the same value.
            this((int) System.nanoTime(), (int) System.nanoTime() + 1);
        }

        public Rnd(int seed) {
            // The low 16 bits seed m_w and the arithmetic shift gives the high bits,
            // sign-extended, for m_z.
            this(seed & 0xFFFF, seed >> 16);
        }

        public Rnd(int seedW, int seedZ) {
            // Zero and these specific values are bumped by one, and the generator is only used
            // with the bumped state.
            if (seedW == 0 || seedW == 1179647999)
                seedW++;
            if (seedZ == 0 || seedZ == -1872166913)
                seedZ++;

            m_w = seedW;
            m_z = seedZ;
        }

        public int next() {
            // Two 16-bit multiply-with-carry steps, with the upper word of each state acting as
            // the carry. The int arithmetic may overflow, and that wraparound is part of the
            // result.
            m_z = 36969 * (m_z & 65535) + (m_z >> 16);
            m_w = 18000 * (m_w & 65535) + (m_w >> 16);

            return (m_z << 16) + m_w;  /* 32-bit result */
        }

        public int next(int exclusiveMaxValue) {
            // next() can be negative, so the result lies in (-exclusiveMaxValue,
            // exclusiveMaxValue).
            return next() % exclusiveMaxValue;
        }

        public int next(int inclusiveMin, int exclusiveMaxValue) {
            int range = exclusiveMaxValue - inclusiveMin;
            int r = next(range);
            return inclusiveMin + (r < 0 ? r + range : r);
        }

        public float nextFloat() {
            int value = next();
            // Dividing by MIN_VALUE for negative values makes the result non-negative, so it lies
            // in [0, 1].
            return (float) value / (value >= 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE);
        }

        public float nextFloat(float maxValue) {
            return nextFloat() * maxValue;
        }

        public float nextFloat(float inclusiveMin, float exclusiveMax) {
            return inclusiveMin + nextFloat(exclusiveMax - inclusiveMin);
        }
    }


}
