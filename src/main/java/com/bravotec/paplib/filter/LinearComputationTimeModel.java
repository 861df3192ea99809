/*
 * Keeps only running sums of x, y, x squared and x times y, so each new run costs constant time
 * and memory, whatever the number of runs.
 */
package com.bravotec.paplib.filter;

/**
 * Fits time = a + b * pixelCount by least squares over every measured run. Until two runs of
 * different sizes are known, the time is taken as proportional to the pixel count.
 */
public class LinearComputationTimeModel extends ComputationTimeModel {

    /**
     * One microsecond per pixel, so a 1,000,000-pixel picture is first estimated at 1 s.
     */
    protected static final double DEFAULT_PER_PIXEL_TIME_IN_S = 1e-6;

    protected String name;
    protected int n = 0;
    protected double sumX = 0, sumY = 0, sumXX = 0, sumXY = 0;

    public LinearComputationTimeModel(String name) {
        this.name = name;
    }

    @Override
    public synchronized void addDataPoint(int pixelCount, long timeInNanos) {
        double x = pixelCount;
        // Nanoseconds are turned into seconds here, so the fit and the estimate are in seconds.
        double y = timeInNanos * 1e-9;
        n++;
        sumX += x;
        sumY += y;
        sumXX += x * x;
        sumXY += x * y;
    }

    @Override
    public synchronized double getComputationTimeEstimate(int pixelCount) {
        if (n == 0 || sumX == 0) {
            return DEFAULT_PER_PIXEL_TIME_IN_S * pixelCount;
        }
        double denom = n * sumXX - sumX * sumX;
        // When all runs share one pixel count, the mean time per pixel is used: runs of 2 ms and 4
        // ms at 1000 px give 6 ms over 2000 px, so 3 ms for 1000 px.
        if (denom == 0) {
            return sumY / sumX * pixelCount;
        }
        // Example: runs of (1000 px, 2 ms) and (2000 px, 3 ms) give b = 1e-6 s per pixel and a = 1
        // ms, so 3000 px is estimated at 4 ms.
        double b = (n * sumXY - sumX * sumY) / denom;
        double a = (sumY - b * sumX) / n;
        // A negative intercept can push small pixel counts below zero, hence the clamp.
        return Math.max(0.0, a + b * pixelCount);
    }

    @Override
    public String toString() {
        return name + " (" + n + " runs)";
    }
}
