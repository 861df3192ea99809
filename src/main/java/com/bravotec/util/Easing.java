package com.bravotec.util;

public class Easing {
    public static void main(String[] args) {
        for (float f = 0f; f <= 1.0f; f += 0.025f) {
            float y = Easing.easeInOutQuad(f, 0, 1, 1f, 0.25f);
            System.err.println(f + ": " + y);
        }
        for (float f = 0f; f <= 0.25f; f += 0.025f) {
            float y = Easing.easeOutQuad(f, 0.75f, 1f, 0.25f);
            System.err.println("quad " + f + ": " + y);
        }
    }

    public static float easeInOutQuad(float t, float b, float e, float d) {
        float ch = e - b;
        // t is rescaled to half-durations: below 1 is the accelerating half, at or above 1 the
        // decelerating half.
        if ((t /= d / 2) < 1) {
            return ch / 2 * t * t + b;
        }
        return -ch / 2 * ((--t) * (t - 2) - 1) + b;
    }

    /**
     * @param {Number} t Current time in seconds.
     * @param {Number} b Starting value.
     * @param {Number} e End value.
     * @param {Number} d Duration.
     * @param {Number} v Section of time to use for easing (fraction 0-1 of d).
     *
     */
    public static float easeInOutQuad(float t, float b, float e, float d, float v) {
        float ch = e - b;
        float c;
        if (v == 0) {
            c = ch * ( t / d);
        } else {
            float ratio2 = 1.0f - v;
            float ratio = v;
            // q makes the ramp and the constant-slope middle meet; with ratio 0.25, q = 1 / (2 *
            // 0.1875) ≈ 2.67.
            float q = 1.0f / (2.0f * (ratio - ratio * ratio));  // so when ratio = 0.5, q = 2;

            float timeRatio = t / d;
            // timeRatio and v are both fractions of d, so they are compared directly.
            if (timeRatio < v) {
                c = q * timeRatio * timeRatio * ch;
            } else if (timeRatio > ratio2) {
                timeRatio = 1-timeRatio;
                // The tail mirrors the opening ramp, eased back from e.
                return e + (b - e) * (q * timeRatio * timeRatio);
            } else {
                c = q * ratio * ratio * ch + (timeRatio-ratio)*2.0f*q*ratio*ch;
            }
        }

        return b + c;
    };

    public static float easeInOutQuart(float t, float b, float e, float d) {
        float ch = e - b;
        // Same half-duration split as easeInOutQuad, with a fourth-power curve.
        if ((t /= d / 2) < 1) return ch / 2 * t * t * t * t + b;
        return -ch / 2 * ((t -= 2) * t * t * t - 2) + b;
    };

    public static float easeInQuad(float t, float b, float e, float d) {
        float ch = e - b;
        return ch*(t/=d)*t + b;
    };

    public static float easeOutQuad(float t, float b, float e, float d) {
        float ch = e - b;
        return -ch *(t/=d)*(t-2) + b;
    };

}
