/*
 * Spreads per-channel quantization error across an image. Callers ask getTargetColor for the
 * source color plus the error accumulated at that pixel, draw whatever color the target can show,
 * then report it with putColor. putColor pushes the difference to neighbours not yet visited.
 * Error lives in three int arrays, one per channel, indexed y*width+x. The four neighbour weights
 * are fields shared by both setters and putColor: setDiffusionType sets their base values, and
 * putColor rewrites them per pixel in the random modes.
 */
package com.bravotec.util;

import android.graphics.Color;

/**
 * ErrorDiffusion implements a basic error-diffusion algorithm to be used when rendering an image
 * to a target that can only have a limited color resolution.
 *
 */
public class ErrorDiffusion {
    /**
     * Accumulated error for each pixel and channel, in row-major order; starts at zero and can go
     * negative.
     */
    protected int[] red;
    protected int[] green;
    protected int[] blue;

    protected int width;
    protected int height;

    public ErrorDiffusion(int width, int height) {
        this.width = width;
        this.height = height;

        int pixels = width*height;
        red = new int[pixels];
        green = new int[pixels];
        blue = new int[pixels];
    }

    public enum DiffusionType {FLOYD_STEINBERG, MEDIUM_SEMI_RANDOM, WEAK_SEMI_RANDOM, RANDOM_PARAMETERIZED}
    /**
     * Null until setDiffusionType is called; in that case putColor keeps the fixed weights
     * declared below.
     */
    protected DiffusionType diffusionType;
    protected float diffusionStrength = 1.0f;

    public void setDiffusionType(DiffusionType diffusionType, float diffusionStrength) {
        this.diffusionType = diffusionType;
        switch (diffusionType) {

            // Weak mode lowers every weight and gives no error to the bottom-right neighbour;
            // putColor never rewrites kBottomRight in this mode, so it stays 0.
            case WEAK_SEMI_RANDOM:
                kRight = 0.1875f;
                kBottomLeft = 0.0625f;
                kBottom = 0.125f;
                kBottomRight = 0;
                break;
            case FLOYD_STEINBERG:
            case MEDIUM_SEMI_RANDOM:
            case RANDOM_PARAMETERIZED:
            default:
                kRight = 0.4375f;
                kBottomLeft = 0.1875f;
                kBottom = 0.3125f;
                kBottomRight = 0.0625f;
        }
        this.diffusionStrength = diffusionStrength;
    }

    public void setDiffusionType(DiffusionType diffusionType) {
        setDiffusionType(diffusionType, 1);
    }

    /**
     * The standard Floyd–Steinberg weights, which sum to 16/16, so the whole difference is passed
     * on.
     */
    protected float kRight = 0.4375f;  // 7/16
    protected float kBottomLeft = 0.1875f; // 3/16
    protected float kBottom = 0.3125f;  // 5/16
    protected float kBottomRight = 0.0625f; // 1/16

    public final int redError(int x, int y) {
        // No bounds check; x and y must lie inside width and height.
        return red[y*width+x];
    }

    public final int greenError(int x, int y) {
        return green[y*width+x];
    }

    public final int blueError(int x, int y) {
        return blue[y*width+x];
    }

    /** Put a target pixel, and get back a color that should be used in the target image to minimize cumulative error. */
    public int getTargetColor(int x, int y, int targetColor) {
        // Each channel sum is clamped to 0..255, e.g. red 250 plus error 12 gives 255.
        int newRed = bound(Color.red(targetColor)+redError(x, y));
        int newGreen = bound(Color.green(targetColor)+greenError(x, y));
        int newBlue = bound(Color.blue(targetColor)+blueError(x, y));

        return Color.rgb(newRed, newGreen, newBlue);
    }

    /**
     * Pixels must be visited left to right, top to bottom, because error only goes to the right
     * and to the row below. The difference is source minus actual, so it is added as error with
     * that sign.
     */
    public void putColor(int x, int y, int sourceColor, int actualColor) {
        int diffRed = Color.red(sourceColor) - Color.red(actualColor);
        int diffGreen = Color.green(sourceColor) - Color.green(actualColor);
        int diffBlue = Color.blue(sourceColor) - Color.blue(actualColor);

        if (diffusionType == DiffusionType.WEAK_SEMI_RANDOM) {

            {
                kRight = 0.125f * Numeric.rndRealRange(0.7f, 1.3f);
                kBottomLeft = 0.0625f * Numeric.rndRealRange(0.7f, 1.3f);
                kBottom = 0.0625f * Numeric.rndRealRange(0.7f, 1.3f);
            }
        } else if (diffusionType == DiffusionType.MEDIUM_SEMI_RANDOM) {
            kRight = 0.4375f * Numeric.rndRealRange(0.5f, 1.0f);
            kBottomLeft = 0.1875f * Numeric.rndRealRange(0.5f, 1.0f);
            kBottom = 0.3125f * Numeric.rndRealRange(0.5f, 1.0f);
            kBottomRight = 0.0625f * Numeric.rndRealRange(0.5f, 1.0f);
        } else if (diffusionType == DiffusionType.RANDOM_PARAMETERIZED) {
            // Strength scales each weight twice: once as the lower bound passed to
            // Numeric.rndRealRange and once as a multiplier.
            kRight = 0.4375f * Numeric.rndRealRange(diffusionStrength, 1.0f) * diffusionStrength;
            kBottomLeft = 0.1875f * Numeric.rndRealRange(diffusionStrength, 1.0f) * diffusionStrength;
            kBottom = 0.3125f * Numeric.rndRealRange(diffusionStrength, 1.0f)* diffusionStrength;
            kBottomRight = 0.0625f * Numeric.rndRealRange(diffusionStrength, 1.0f) * diffusionStrength;
        }

        if (x < width-1) {
            // Compound assignment narrows the float result to int by truncation toward zero: from
            // 0, a diffRed of 10 times 7/16 stores 4, and a diffRed of -10 stores -4.
            red[y*width+x+1] += diffRed*kRight;
            green[y*width+x+1] += diffGreen*kRight;
            blue[y*width+x+1] += diffBlue*kRight;
        }

        // x > 0 keeps the bottom-left index on the next row instead of wrapping to the last pixel
        // of the current row.
        if (x > 0 && y < height-1) {
            red[(y+1)*width+x-1] += diffRed*kBottomLeft;
            green[(y+1)*width+x-1] += diffGreen*kBottomLeft;
            blue[(y+1)*width+x-1] += diffBlue*kBottomLeft;
        }

        // The last row has nothing below it, so its error goes only to the right.
        if (y < height-1) {
            red[(y + 1) * width + x] += diffRed*kBottom;
            green[(y + 1) * width + x] += diffGreen*kBottom;
            blue[(y + 1) * width + x] += diffBlue*kBottom;

            if (x < width - 1) {
                red[(y + 1) * width + x + 1] += diffRed * kBottomRight;
                green[(y + 1) * width + x + 1] += diffGreen * kBottomRight;
                blue[(y + 1) * width + x + 1] += diffBlue * kBottomRight;
            }
        }


    }

    protected final int bound(int val) {
        return Math.min(Math.max(0, val), 255);
    }



}
