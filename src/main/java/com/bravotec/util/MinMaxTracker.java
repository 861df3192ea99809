/*
 * track creates a {min, max} pair holding the first value for a new label and widens it
 * afterwards; getMin and getMax read it back. All three methods synchronize on the tracker, so
 * concurrent threads see consistent pairs. Tracking NaN makes that label's min and max NaN from
 * then on, since Math.min and Math.max return NaN.
 */
package com.bravotec.util;

import java.util.HashMap;

/**
 * Keeps the smallest and largest value seen per label.
 */
public class MinMaxTracker {
    protected HashMap<String, double[]> ranges = new HashMap<String, double[]>();

    public synchronized void track(String label, double value) {
        double[] range = ranges.get(label);
        if (range == null) {
            ranges.put(label, new double[]{value, value});
        } else {
            range[0] = Math.min(range[0], value);
            range[1] = Math.max(range[1], value);
        }
    }

    /**
     * NaN for a label never tracked.
     */
    public synchronized double getMin(String label) {
        double[] range = ranges.get(label);
        return range == null ? Double.NaN : range[0];
    }

    /**
     * NaN for a label never tracked.
     */
    public synchronized double getMax(String label) {
        double[] range = ranges.get(label);
        return range == null ? Double.NaN : range[1];
    }
}
