/*
 * Caches computed values by SHA1 key behind soft references, so the garbage collector may reclaim
 * any entry under memory pressure and a later get then reports a miss. Every public method
 * synchronizes on the instance. A hit is returned as a new Value carrying the stored SHA1.
 */
package com.bravotec.paplib.filter;

import com.bravotec.util.Log;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class SoftCache extends Cache {
    public static final String TAG = SoftCache.class.toString();

    protected HashMap<String, SoftReference<CacheValue>> data = new HashMap<>();
    protected long maxMemorySize;

    /**
     * Three outcomes: no entry gives null, a collected entry is dropped from the map and gives
     * null, and a live entry is wrapped.
     */
    public synchronized Value get(String SHA1) {
        SoftReference<CacheValue> ref = data.get(SHA1);
        if (ref == null) {
            return null;
        } else {
            CacheValue value = ref.get();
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
     * Each set overload replaces any earlier entry under the same key with a fresh reference.
     */
    public synchronized void set(String SHA1, Object value) {
        data.put(SHA1, new SoftReference<>(new CacheValue(SHA1, value)));
    }

    public synchronized void set(String SHA1, Object value, double computationTime) {
        data.put(SHA1, new SoftReference<>(new CacheValue(SHA1, value, computationTime)));
    }

    public synchronized void set(String SHA1, Object value, double computationTime, long memorySize) {
        data.put(SHA1, new SoftReference<>(new CacheValue(SHA1, value, computationTime, memorySize)));
    }

    public synchronized void freeMemory(long memorySizeToFree) {

    }

    public synchronized void clear() {
        data.clear();
    }

    /**
     * Entries whose referents were already collected are skipped, not removed.
     */
    public synchronized void debugLogContent() {
        for (Map.Entry<String, SoftReference<CacheValue>> entry : data.entrySet()) {
            SoftReference<CacheValue> ref = entry.getValue();
            CacheValue value = ref.get();
            if (value != null) {
                Log.d(TAG, "^^^^^^ " + entry.getKey() + " : " + value.value);
            }
        }
    }

    /**
     * Holds one cached value with its prioritizing data; accessCount starts at 1.
     */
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
         * Multiplies computation time by access count and, when a size is known, divides by it.
         * E.g. computationTime 0.5, accessCount 1 and memorySize 1000 give 0.5e9/1000 = 500000; a
         * memorySize of 0 skips the division, so no divide by zero occurs.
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
