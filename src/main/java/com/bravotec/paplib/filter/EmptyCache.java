/*
 * A cache that keeps nothing: every store, remove, clear and freeMemory call does nothing, and get
 * returns null.
 */
package com.bravotec.paplib.filter;

/**
 * A cache that doesn't contain data.
 */
public class EmptyCache extends Cache
{

    @Override
    public void set(String sha, Object value)
    {
    }

    @Override
    public void set(String sha, Object value, double compTime)
    {
    }

    @Override
    public void set(String sha, Object value, double compTime, long memorySize)
    {
    }

    @Override
    public Value get(String sha)
    {
        // Every lookup misses, so a caller that checks for null recomputes the value.
        return null;
    }

    @Override
    public void remove(String sha)
    {
    }

    @Override
    public synchronized void clear()
    {
    }

    @Override
    public void debugLogContent()
    {

    }

    @Override
    public synchronized void freeMemory(long spaceRequired)
    {
    }
}
