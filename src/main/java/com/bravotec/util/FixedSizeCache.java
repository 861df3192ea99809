package com.bravotec.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxSize entries that builds missing values with newElement. When full, the
 * least recently used entry is dropped. A null built value is stored like any other.
 */
public abstract class FixedSizeCache<K, V> {
    protected final int maxSize;

    protected final LinkedHashMap<K, V> map;

    public FixedSizeCache(final int maxSize) {
        this.maxSize = maxSize;
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > FixedSizeCache.this.maxSize;
            }
        };
    }

    /**
     * Builds the value for a key that is not cached.
     */
    public abstract V newElement(K key);

    /**
     * Returns the cached value, building and storing it on a miss. The value is built outside the
     * lock, so two threads missing the same key may both build it; the last one stored wins.
     */
    public V get(K key) {
        synchronized (this) {
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        V value = newElement(key);
        synchronized (this) {
            map.put(key, value);
        }
        return value;
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public synchronized V remove(Object key) {
        return map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
