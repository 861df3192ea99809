/*
 * Single-method change callback; the changeTag travels with the change, and FilterRef.setRef
 * passes null.
 */
package com.bravotec.paplib.filter;

/**
 * Told when a filter, or anything below it in the graph, changed.
 */
public interface FilterListener {
    void onChange(Filter filter, Object changeTag);
}
