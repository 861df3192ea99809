/*
 * Keeps computed values by SHA1 key with strong references in a plain map, so entries stay until
 * removed, cleared or dropped by freeMemory. When no size is given it is estimated with
 * UsageCache.estimateMemorySize. Sizes are only summed for the debug log; nothing here evicts by
 * size or priority.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;

import com.bravotec.util.Log;

import java.util.HashMap;
import java.util.Map;

public class TestCache extends Cache {
    public static final String TAG = TestCache.class.toString();

    protected HashMap<String, CacheValue> data = new HashMap<>();
    protected long maxMemorySize;

    /**
     * A hit is wrapped in a new Value carrying the stored SHA1; a miss returns null.
     */
    public synchronized Value get(String SHA1) {
        CacheValue value = data.get(SHA1);
        if (value == null) {
            return null;
        } else {
            if (value == null) {
                data.remove(SHA1);
                return null;
            } else {
                return Value.createWithSHA1(value.value, value.SHA1);
            }
        }
    }

    public synchronized void remove(String SHA1) {
        data.remove(SHA1);
    }

    /**
     * Computation time is recorded as 0 when not given.
     */
    public synchronized void set(String SHA1, Object value) {
        data.put(SHA1, new CacheValue(SHA1, value, 0, UsageCache.estimateMemorySize(value)));
    }

    public synchronized void set(String SHA1, Object value, double computationTime) {
        data.put(SHA1, new CacheValue(SHA1, value, computationTime, UsageCache.estimateMemorySize(value)));
    }

    public synchronized void set(String SHA1, Object value, double computationTime, long memorySize) {
        data.put(SHA1, new CacheValue(SHA1, value, computationTime, memorySize));
    }

    /**
     * Drops every entry, whatever size is requested.
     */
    public synchronized void freeMemory(long memorySizeToFree) {
        data.clear();
    }

    public synchronized void clear() {
        data.clear();
    }

    /**
     * Counts 4 bytes per pixel plus 100 bytes, e.g. 10x10 gives 500; any non-Bitmap counts as 8.
     */
    public static long estimateMemorySize(Object obj) {
        if (obj instanceof Bitmap) {
            Bitmap bmap =(Bitmap) obj;
            return (bmap.getWidth()*bmap.getHeight()*(4)+100);
        } else {
            return 8;
        }
    }

    /**
     * Logs the entry count and the sum of the stored memorySize values.
     */
    public synchronized void debugLogContent() {
        Log.d(TAG, "^^^^^^ Cache entries: " + data.size());

        long size = 0;
        for (Map.Entry<String, CacheValue> entry : data.entrySet()) {
            CacheValue value = entry.getValue();
            size += value.memorySize;
        }

        Log.d(TAG, "^^^^^^ Cache size: " + size);
    }

    public static class CacheValue {
        String SHA1;
        Object value;
        double computationTime;
        long memorySize;
        int accessCount = 1;
        int refCount;

        public CacheValue(String SHA1, Object value) {
                this.SHA1 = SHA1;
                this.value = value;
        }

        public CacheValue(String SHA1, Object value, double computationTime) {
                this.SHA1 = SHA1;
                this.value = value;
                this.computationTime = computationTime;
        }

        public CacheValue(String SHA1, Object value, double computationTime, long memorySize) {
                this.SHA1 = SHA1;
                this.value = value;
                this.computationTime = computationTime;
                this.memorySize = memorySize;
        }
        /**
         * E.g. computationTime 0.2, accessCount 1 and memorySize 400 give 0.2e9/400 = 500000;
         * without a size the division is skipped.
         */
        public double getPriority1() {
            if (memorySize == 0) {
                return computationTime * 1000000000 * accessCount;
            } else {
                return computationTime * 1000000000 * accessCount / memorySize;
            }
        }
    }
}
