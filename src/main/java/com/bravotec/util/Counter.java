package com.bravotec.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Counts occurrences per label.
 */
public class Counter {
    protected HashMap<String, Integer> counts = new HashMap<String, Integer>();

    public synchronized void inc(String label) {
        Integer count = counts.get(label);
        counts.put(label, count == null ? 1 : count + 1);
    }

    /**
     * A label never counted gives 0.
     */
    public synchronized int get(String label) {
        Integer count = counts.get(label);
        return count == null ? 0 : count;
    }

    /**
     * Returns a new list of the labels counted so far, in no particular order.
     */
    public synchronized ArrayList<String> getLabels() {
        return new ArrayList<String>(counts.keySet());
    }
}
