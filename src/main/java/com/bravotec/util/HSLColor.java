/*
 * Converts colors between packed RGB ints and HSL float triples. fromRGB scales the channels to
 * 0..1 and derives hue, saturation and lightness from their max, min and spread. toRGB clamps its
 * inputs, derives bounds p and q, and hueToRGB picks each channel from the hue shifted by a third
 * of the circle.
 */
package com.bravotec.util;

/**
 * Conversions between ARGB ints and HSL triples. Hue is in degrees and wraps around (so 380 is
 * 20 and -90 is 270); saturation and lightness are percentages from 0 to 100.
 */
public class HSLColor {

    /**
     * Returns {hue, saturation, lightness} of the color; alpha is ignored. Greys have hue 0 and
     * saturation 0.
     */
    public static float[] fromRGB(int rgb) {
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;

        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float delta = max - min;

        float h = 0;
        // Example: 0xff8000 gives r = 1, g = 0.5, b = 0 and delta 1, so h = 60 * 0.5 = 30, l = 0.5
        // and s = 1, i.e. {30, 100, 50}.
        if (delta > 0) {
            if (max == r) {
                h = 60 * ((g - b) / delta);
            } else if (max == g) {
                h = 60 * ((b - r) / delta) + 120;
            } else {
                h = 60 * ((r - g) / delta) + 240;
            }
            if (h < 0) {
                h += 360;
            }
        }

        float l = (max + min) / 2;

        float s = 0;
        if (delta > 0) {
            // The divisor is 0 only when l is 0 or 1, which needs max == min, so the delta check
            // also prevents a division by zero.
            s = delta / (1 - Math.abs(2 * l - 1));
        }

        return new float[]{h, s * 100f, l * 100f};
    }

    /**
     * Opaque color for the hsl array {hue, saturation, lightness}.
     */
    public static int toRGB(float[] hsl) {
        return toRGB(hsl[0], hsl[1], hsl[2]);
    }

    /**
     * Opaque color for the given hue in degrees and saturation and lightness in percent; values
     * outside 0..100 are clamped. For example toRGB(0, 100, 50) is pure red.
     */
    public static int toRGB(float h, float s, float l) {
        // Java's % keeps the sign, so -90 % 360 is -90 and adding 360 gives 270.
        h = h % 360f;
        if (h < 0) {
            h += 360f;
        }
        s = Math.max(0f, Math.min(100f, s)) / 100f;
        l = Math.max(0f, Math.min(100f, l)) / 100f;

        float q = l < 0.5f ? l * (1 + s) : (l + s) - (s * l);
        float p = 2 * l - q;
        float hk = h / 360f;

        float r = hueToRGB(p, q, hk + 1f / 3f);
        float g = hueToRGB(p, q, hk);
        float b = hueToRGB(p, q, hk - 1f / 3f);

        return 0xff000000
                | (Math.round(r * 255) << 16)
                | (Math.round(g * 255) << 8)
                | Math.round(b * 255);
    }

    /**
     * t arrives within -1/3..4/3, so one wrap brings it into 0..1; the channel rises from p to q
     * over the first sixth, stays at q to one half, falls back by two thirds, then stays at p.
     */
    private static float hueToRGB(float p, float q, float t) {
        if (t < 0) {
            t += 1;
        }
        if (t > 1) {
            t -= 1;
        }
        if (6 * t < 1) {
            return p + ((q - p) * 6 * t);
        }
        if (2 * t < 1) {
            return q;
        }
        if (3 * t < 2) {
            return p + ((q - p) * 6 * ((2f / 3f) - t));
        }
        return p;
    }
}
