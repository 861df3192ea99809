/*
 * Memory-bounded cache of computed values keyed by SHA1 that evicts its lowest-priority entries
 * when trimmed. An entry's priority grows with its computation time and access count and shrinks
 * with its memory size and the seconds since its last get. It also adds an optional special
 * priority, which callers may register before or after the entry is stored. freeMemory ranks a
 * snapshot of the entries and removes from the bottom until the total size fits the requested
 * bound, sparing entries with a positive refCount; an optional background thread repeats this
 * every few seconds. The static currentTimeInMs is the reference time for priorities and is
 * refreshed only at the start of freeMemory and debugLogContentByTag.
 */
package com.bravotec.paplib.filter;

import android.graphics.Bitmap;

import com.bravotec.util.Counter;
import com.bravotec.util.Log;
import com.bravotec.util.MinMaxTracker;
import com.bravotec.util.Pair;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UsageCache extends Cache {
    public static final String TAG = UsageCache.class.toString();
    /**
     * Milliseconds the background thread sleeps between trimming passes.
     */
    protected static final int GC_SLEEP_TIME = 3000;

    protected Comparator<CacheValue> prioritizor = new Comparator<CacheValue>() {
        @Override
        public int compare(CacheValue cacheValue, CacheValue cacheValue2) {
            return Double.compare(cacheValue.getPriority1(), cacheValue2.getPriority1());
        }
    };

    /**
     * Kept apart from data so that a priority registered for a key survives removal of the entry
     * and is applied again whenever that key is stored.
     */
    protected HashMap<String, Double> specialPriorities = new HashMap<>();
    protected HashMap<String, CacheValue> data = new HashMap<>();
    protected long maxMemorySize;
    /**
     * Static, so all instances share it; until it is first set it reads 0, which makes idle time
     * negative and the time factor 1.
     */
    public static long currentTimeInMs;

    /**
     * The running trimming thread, or null; the thread keeps running only while this field still
     * points to it.
     */
    protected Thread gcThread = null;

    public UsageCache(long maxMemorySize) {
        this.maxMemorySize = maxMemorySize;
    }
    /**
     * Refreshes the entry's last access time, which raises its priority at the next trim.
     */
    public synchronized Value get(String SHA1) {
        CacheValue value = getCachedValue(SHA1);

        Value result = null;
        if (value != null) {
            result = Value.createWithSHA1(value.value, value.SHA1);
        }
        if (value != null) {
            value.lastAccessTimeInMs = System.currentTimeMillis();
        }
        return result;
    }
    /**
     * Same lookup as get, but it leaves the last access time alone, so the read does not affect
     * eviction.
     */
    public synchronized Value silentGet(String SHA1) {
        CacheValue value = getCachedValue(SHA1);

        Value result = null;
        if (value != null) {
            result = Value.createWithSHA1(value.value, value.SHA1);
        }
        return result;
    }
    public synchronized void remove(String SHA1) {
        data.remove(SHA1);
    }

    /**
     * With computation time 0 the priority reduces to the special priority, so such entries rank
     * lowest unless one is registered.
     */
    public synchronized void set(String SHA1, Object value) {
        set(SHA1, value, 0, estimateMemorySize(value));
    }

    public synchronized void set(String SHA1, Object value, double computationTime) {
        set(SHA1, value, computationTime, estimateMemorySize(value));
    }

    /**
     * A new entry replaces any old one under the key, starting with accessCount 1, refCount 0 and
     * no tags; a special priority registered earlier for the key is copied in.
     */
    public synchronized void set(String SHA1, Object value, double computationTime, long memorySize) {
        CacheValue cacheValue = new CacheValue(SHA1, value, computationTime, memorySize);
        Double priority = specialPriorities.get(SHA1);
        if (priority != null) {
            cacheValue.specialPriority = priority;
        }
        data.put(SHA1, cacheValue);
    }

    /**
     * Works whether or not the key is cached yet, since the map keeps the value for later set
     * calls.
     */
    public synchronized void setSpecialPriority(String SHA1, double priority) {
        specialPriorities.put(SHA1, priority);
        CacheValue cacheValue = getCachedValue(SHA1);
        if (cacheValue != null) {
            cacheValue.specialPriority = priority;
        }
    }
    /**
     * Resetting to 0 removes the bonus, because getPriority1 adds the field directly.
     */
    public synchronized void removeSpecialPriority(String SHA1) {
        specialPriorities.remove(SHA1);
        CacheValue cacheValue = getCachedValue(SHA1);
        if (cacheValue != null) {
            cacheValue.specialPriority = 0;
        }

    }
    public synchronized void clearSpecialPriorities() {
        for (CacheValue value : data.values()) {
            value.specialPriority = 0;
        }
        specialPriorities.clear();
    }
    public synchronized CacheValue getCachedValue(String SHA1) {
        return data.get(SHA1);
    }

    /**
     * Ignored for keys that are not cached; the tag map is created on first use.
     */
    public synchronized void addTag(String SHA1, String tag, String value) {
        CacheValue cachedValue = getCachedValue(SHA1);
        if (cachedValue == null) {
            return;
        }
        if (cachedValue.tags == null) {
            cachedValue.tags = new HashMap<>();
        }
        cachedValue.tags.put(tag, value);
    }

    /**
     * The argument is the total size the cache may keep, not an amount to remove: entries are
     * removed while the remaining total exceeds it.
     */
    public void freeMemory(long memorySizeToFree) {

        try {
            UsageCache.currentTimeInMs = System.currentTimeMillis();
            long time0 = System.nanoTime();
            ArrayList<Pair<CacheValue,Double>> priorities = new ArrayList<>(data.size());
            // Only the snapshot and the removal hold the lock, so the sort does not block other
            // callers.
            synchronized (this) {
                for (CacheValue cacheValue : data.values()) {
                    priorities.add(new Pair<>(cacheValue, cacheValue.getPriority1()));
                }
            }
            long time1 = System.nanoTime();
            Collections.sort(priorities, new Comparator<Pair<CacheValue, Double>>() {
                @Override
                public int compare(Pair<CacheValue, Double> o1, Pair<CacheValue, Double> o2) {
                    return Double.compare(o1.right, o2.right);
                }
            });
            long time2 = System.nanoTime();
            long memorySizeInCache = 0;
            // Sizes come from the snapshot, so entries stored after it are not counted.
            for (Pair<CacheValue, Double> priority : priorities) {
                memorySizeInCache += priority.left.memorySize;
            }
            int numRemoved = 0;
            long totalRemSize = 0;
            int cnt=0;
            int bitmapCnt=0;
            int tinyCnt=0;
            long totalMem=0;

            synchronized (this) {
                // lowest priorities first, until the cache fits the requested size
                for (Pair<CacheValue, Double> priority : priorities) {
                    CacheValue value = priority.left;
                    boolean needRemove = false;
                    // E.g. with a bound of 500 and entries of priority 1, 5 and 9 sized 400, 300
                    // and 300, the first two go (1000 to 600 to 300) and the third stays. An entry
                    // with refCount above 0 is kept even when that leaves the total above the
                    // bound.
                    if (memorySizeInCache > memorySizeToFree && value.refCount <= 0) {
                        needRemove = true;
                    }
                    if (needRemove) {
                        data.remove(value.SHA1);
                        memorySizeInCache -= value.memorySize;
                        totalRemSize += value.memorySize;
                        numRemoved++;
                    }
                }
                // These counts only feed the log below.
                for (CacheValue cacheValue : data.values()) {
                    if (cacheValue.value instanceof Bitmap || cacheValue.value instanceof ScaledBitmap) {
                        bitmapCnt++;
                        if (cacheValue.memorySize < 100) tinyCnt++;
                    }
                    cnt++;
                    totalMem += cacheValue.memorySize;
                }
            }
            long time3 = System.nanoTime();

            if (numRemoved > 0) {
                Log.d(TAG, "******************************* freeMemory took " + (time3-time0)*1e-6 + "ms. Sort: " + (time2-time1)*1e-6 + "ms. Remove: " + (time3-time2)*1e-6 + "ms.");
                Log.d(TAG, "******************************* freeMemory removed " + numRemoved + " objects total " + totalRemSize + " objects stored: " + cnt + " bitmap count: " + bitmapCnt + " tiny: " + tinyCnt + " totalMem="+totalMem);
                // Reached when the entries left, such as those with a positive refCount, still
                // exceed the bound.
                if (memorySizeInCache > memorySizeToFree) {
                    Log.d(TAG, "*********!!!!!!!!!!!!!!!!!!!!!!!! freeMemory failed memSize=" + memorySizeInCache + " vs " + memorySizeToFree);
                }
            }
        } catch (OutOfMemoryError e) {
            // In case something goes wrong go for the nuclear option.
            data.clear();
            specialPriorities.clear();
            Log.d(TAG, "******************************* freeMemory clear all because of OutOfMemoryError");
        }
    }

    /**
     * Passes a fraction of maxMemorySize as the bound, e.g. 0.5 of 100000000 keeps at most
     * 50000000.
     */
    public void freeMemory(float fractionToFree) {
        freeMemory((long) (maxMemorySize * fractionToFree));
    }

    public synchronized void clear() {
        data.clear();
    }

    public synchronized void debugLogContent() {
        Log.d(TAG, "^^^^^^ cache entries: " + data.size());
        for (Map.Entry<String, CacheValue> entry : data.entrySet()) {
            CacheValue value = entry.getValue();
            Log.d(TAG, "^^^^^^ cache " + entry.getKey() + "(" + value.refCount + ") : " + value.value);
        }
        long size = 0;
        for (Map.Entry<String, CacheValue> entry : data.entrySet()) {
            CacheValue value = entry.getValue();
            size += value.memorySize;
        }
        Log.d(TAG, "^^^^^^ cache size: " + size);
    }
    /**
     * Groups entries by a label built from their values for the given tags, in order, each
     * followed by a dot. E.g. tags type and size with values blur and small give "blur.small.".
     * Entries with no tag map are "untagged", and tagged entries with none of the tags get an
     * empty label. Refreshes currentTimeInMs so the logged priorities are current.
     */
    public synchronized void debugLogContentByTag(String... tags) {
        currentTimeInMs = System.currentTimeMillis();
        DecimalFormat df = new DecimalFormat("#.#####");
        Log.d(TAG, "^^^^^^ Cache entries: " + data.size());
        Counter counter = new Counter();
        MinMaxTracker minMaxTracker = new MinMaxTracker();
        int specialCount = 0;
        for (Map.Entry<String, CacheValue> entry : data.entrySet()) {
            CacheValue value = entry.getValue();
            String label = "";
            if (value.tags == null) {
                label = "untagged";
            } else {
                for(String tag : tags) {
                    String tagVal = value.tags.get(tag);
                    if (tagVal != null) {
                        label += tagVal + ".";
                    }
                }
            }
            counter.inc(label);
            minMaxTracker.track(label, value.getPriority1());
            if (value.specialPriority != 0) {
                specialCount++;
                Log.d(TAG, "^^^^^^ " + label + " SPECIAL=" + value.specialPriority + " priority=" + value.getPriority1());
            }
        }
        ArrayList<String> labels = counter.getLabels();
        Collections.sort(labels);
        for (String label : labels) {
            Log.d(TAG, "^^^^^^ " + label + " " + counter.get(label) + " : " + df.format(minMaxTracker.getMin(label)) + "-" + df.format(minMaxTracker.getMax(label)));
        }
        long size = 0;
        for (Map.Entry<String, CacheValue> entry : data.entrySet()) {
            CacheValue value = entry.getValue();
            size += value.memorySize;
        }
        Log.d(TAG, "^^^^^^ Cache size: " + size + " /// special priority count: " + specialCount);
    }
    /**
     * Counts 4 bytes per pixel plus 100 bytes, e.g. 100x50 gives 20100; a ScaledBitmap is sized by
     * its inner bitmap, and anything else counts as 8.
     */
    public static long estimateMemorySize(Object obj) {
        int w=0;
        int h=0;
        if (obj instanceof Bitmap) {
            Bitmap bmap =(Bitmap) obj;
            w = bmap.getWidth();
            h = bmap.getHeight();
        } else if (obj instanceof ScaledBitmap) {
            ScaledBitmap sBmp = (ScaledBitmap) obj;
            w = sBmp.bitmap.getWidth();
            h = sBmp.bitmap.getHeight();
        } else {
            return 8;
        }
        return w*h*4 + 100;
    }
    /**
     * Cache entry holding the inputs to its priority; a refCount above 0 shields it from eviction,
     * and tags are read only for debug grouping.
     */
    public static class CacheValue {
        String SHA1;
        Object value;
        double computationTime;
        long memorySize;
        int accessCount = 1;
        long lastAccessTimeInMs = 0;
        int refCount;
        double specialPriority = 0;
        HashMap<String, String> tags;

        public CacheValue(String SHA1, Object value) {
            this.SHA1 = SHA1;
            this.value = value;
            lastAccessTimeInMs = System.currentTimeMillis();
        }

        public CacheValue(String SHA1, Object value, double computationTime) {
            this.SHA1 = SHA1;
            this.value = value;
            this.computationTime = computationTime;
            lastAccessTimeInMs = System.currentTimeMillis();
        }

        public CacheValue(String SHA1, Object value, double computationTime, long memorySize) {
            this.SHA1 = SHA1;
            this.value = value;
            this.computationTime = computationTime;
            this.memorySize = memorySize;
            lastAccessTimeInMs = System.currentTimeMillis();
        }
        /**
         * The time factor is 1 for under a second of idle time, including negative values, and
         * 1/seconds after that; size enters as 1000000/memorySize. E.g. computationTime 2,
         * accessCount 1, memorySize 20100 and 10 s idle give 2*1*(1000000/20100)*0.1 ≈ 9.95, plus
         * specialPriority.
         */
        public double getPriority1() {
            double secs = (UsageCache.currentTimeInMs -lastAccessTimeInMs)*0.001;
            double timeDiff = 1.;
            if (!(secs < 1)) timeDiff = 1.0/secs;
            if (memorySize == 0) {
                return specialPriority + computationTime * accessCount * timeDiff;
            } else {
                return specialPriority + computationTime * accessCount * (1000000.0 / memorySize) * timeDiff;
            }
        }
    }
    /**
     * Starts at most one thread; a second call while one is running does nothing. Each pass
     * sleeps, then calls the long overload with half of maxMemorySize as the bound. An interrupt
     * only cuts the sleep short.
     */
    public void startGarbageCollection() {
        synchronized (this) {
            if (gcThread == null) {
                gcThread = new Thread() {
                    @Override
                    public void run() {
                        // Once the field holds null or a newer thread, the loop ends after the
                        // current pass, which lets a restart replace an old thread.
                        while (gcThread == this) {
                            try {
                                Thread.sleep(GC_SLEEP_TIME);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            freeMemory(maxMemorySize/2);
                        }
                        Log.d(TAG, "================== GC stopped");
                    }
                };
                gcThread.start();
                Log.d(TAG, "================== GC Thread started");
            }
        }
    }
    /**
     * Does not interrupt the thread, which notices at its next loop check, after its current sleep
     * and trim.
     */
    public void stopGarbageCollection() {
        synchronized (this) {
            gcThread = null;
            Log.d(TAG, "================== stopping GC");
        }
    }
}
