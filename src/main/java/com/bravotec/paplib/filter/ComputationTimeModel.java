/*
 * Base for per-filter timing models: callers report each run's pixel count and time in
 * nanoseconds, and read back an estimate in seconds.
 */
package com.bravotec.paplib.filter;

/**
 * Learns how long a filter takes from measured runs and estimates the time of the next one from
 * its pixel count.
 */
public abstract class ComputationTimeModel {

    public abstract void addDataPoint(int pixelCount, long timeInNanos);

    /**
     * Estimated time in seconds.
     */
    public abstract double getComputationTimeEstimate(int pixelCount);
}
