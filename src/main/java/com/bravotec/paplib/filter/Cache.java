/*
 * Abstract store for filter results under SHA1 keys, with an optional computation time and memory
 * size per entry. Because it implements MemoryUser, it can be asked to give memory back by
 * fraction.
 */
package com.bravotec.paplib.filter;

import com.bravotec.paplib.memory.MemoryUser;

/**
 * Results of filters keyed by the SHA1 of their signature.
 */
public abstract class Cache implements MemoryUser {

    public abstract Value get(String sha);

    /**
     * The shorter set overloads leave out the computation time and the memory size; what stands in
     * for them is up to the subclass.
     */
    public abstract void set(String sha, Object value);

    public abstract void set(String sha, Object value, double compTime);

    public abstract void set(String sha, Object value, double compTime, long memorySize);

    public abstract void remove(String sha);

    public abstract void clear();

    public abstract void debugLogContent();

    /**
     * Evicts entries until at most memorySize bytes are kept.
     */
    public abstract void freeMemory(long memorySize);

    /**
     * A cache without a size limit keeps nothing it can give back.
     */
    @Override
    public void freeMemory(float fraction) {
        // Whatever the fraction, this default asks to keep at most 0 bytes, so a subclass that
        // does not override it drops every entry.
        freeMemory(0L);
    }

    /**
     * Only a cache that evicts in the background has something to start.
     */
    public void startGarbageCollection() {
    }

    /**
     * This does nothing by default and is the counterpart of startGarbageCollection.
     */
    public void stopGarbageCollection() {
    }
}
