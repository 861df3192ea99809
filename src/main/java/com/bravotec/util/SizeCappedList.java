/*
 * Extends LinkedList, so removeFirst drops the oldest element in constant time. add always returns
 * true and routes through addAndGetRemoved; with maxSize 0 the new element is removed at once and
 * returned.
 */
package com.bravotec.util;

import java.util.LinkedList;

/**
 * A list holding at most maxSize elements, oldest first. Adding to a full list drops the oldest
 * element.
 */
public class SizeCappedList<T> extends LinkedList<T> {
    protected final int maxSize;

    public SizeCappedList(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override
    public boolean add(T element) {
        addAndGetRemoved(element);
        return true;
    }

    /**
     * Appends the element and returns the oldest element if it had to be dropped to stay within
     * maxSize, or null if nothing was dropped.
     */
    public T addAndGetRemoved(T element) {
        super.add(element);
        T removed = null;
        while (size() > maxSize) {
            removed = removeFirst();
        }
        return removed;
    }
}
