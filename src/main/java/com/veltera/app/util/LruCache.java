/*
 * Holds entries up to a total of maxSize units, where sizeOf gives each entry's units (1 by
 * default). Once the total exceeds maxSize, it evicts the least recently used entries. The
 * LinkedHashMap is kept in access order, so get and put move an entry to the newest end, and
 * eviction takes from the oldest end. size is the running total, guarded by the object lock.
 */
package com.veltera.app.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> {
    private final LinkedHashMap<K, V> map;
    private int size;
    private int maxSize;

    public LruCache(int maxSize) {
        this.maxSize = maxSize;
        // The third argument, true, selects access order. With maxSize 2, putting a and b, reading
        // a, then putting c evicts b.
        this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
    }

    protected int sizeOf(K key, V value) {
        return 1;
    }

    public final V get(K key) {
        if (key == null) throw new NullPointerException("key == null");
        synchronized (this) {
            return map.get(key);
        }
    }

    public final V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException();
        }
        synchronized (this) {
            // Adds the new entry's size before removing the replaced entry's, then trims, so
            // swapping in a larger value can evict other entries.
            size += safeSizeOf(key, value);
            V previous = map.put(key, value);
            if (previous != null) {
                size -= safeSizeOf(key, previous);
            }
            trimToSize(maxSize);
            return previous;
        }
    }

    public final void evictAll() {
        // A target of -1 is below any possible total, so every entry is removed, including entries
        // whose size is 0.
        trimToSize(-1);
    }

    private void trimToSize(int targetSize) {
        while (true) {
            K key;
            V value;
            synchronized (this) {
                // A negative size, or an empty map with a nonzero size, means sizeOf gave
                // different answers for the same entry.
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    throw new IllegalStateException(getClass().getName()
                        + ".sizeOf() is reporting inconsistent results!");
                }
                if (size <= targetSize || map.isEmpty()) {
                    break;
                }
                Map.Entry<K, V> toEvict = map.entrySet().iterator().next();
                key = toEvict.getKey();
                value = toEvict.getValue();
                map.remove(key);
                size -= safeSizeOf(key, value);
            }
            // Called outside the lock, so an overriding entryRemoved does not run while the cache
            // is locked.
            entryRemoved(true, key, value, null);
        }
    }

    /**
     * Rejects a negative result from an overridden sizeOf, so the running total cannot silently
     * drop below zero.
     */
    private int safeSizeOf(K key, V value) {
        int result = sizeOf(key, value);
        if (result < 0) {
            throw new IllegalStateException("Negative size: " + key + "=" + value);
        }
        return result;
    }

    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {}
}
