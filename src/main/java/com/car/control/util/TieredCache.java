/*
 * Caches values at two strengths. An access-ordered LinkedHashMap holds up to strongMaxSize
 * recently used values strongly. A HashMap holds a weak entry for every key put, so an evicted
 * value stays readable until the garbage collector clears it. Cleared entries arrive on a shared
 * ReferenceQueue. cleanUp drains that queue at the start of every put and get, telling the
 * listener and dropping stale map slots.
 */
package com.car.control.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache that keeps the most recently used values strongly and every value weakly.
 *
 */
public final class TieredCache<K, V> {
    /**
     * cache removal listener.
     */
    public static interface RemovalListener {
        /**
         * called when a value is removed from cache.
         */
        void onRemoved(Object removeValue);
    }

    /**
     * weak reference to a value, remembering its key.
     */
    private static class WeakEntry<K, V> extends WeakReference<V> {
        /**
         * Kept so a cleared reference, whose value is gone, can still be matched to its slot in
         * weakMap.
         */
        K key;

        /**
         * create a weak reference to value.
         */
        public WeakEntry(K uid, V value, ReferenceQueue queue) {
            super(value, queue);
            key = uid;
        }
    }

    private final HashMap<K, WeakEntry<K, V>> weakMap = new HashMap<>();
    private final HashMap<K, V> strongMap;
    private RemovalListener listener;
    private ReferenceQueue<V> queue = new ReferenceQueue<>();

    public TieredCache(final int strongMaxSize) {
        // With access order true each get moves a key to the newest end; with max 2, put a, put b,
        // get a, put c evicts b from this map while its weak entry remains.
        strongMap = new LinkedHashMap<K, V>(strongMaxSize, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > strongMaxSize;
            }
        };
    }

    private void cleanUp() {
        Object removed;
        while ((removed = queue.poll()) != null) {
            if (listener != null) {
                listener.onRemoved(((WeakEntry)removed).get());
            }
            // The identity check keeps a newer entry that a later put stored under the same key.
            if (weakMap.get(((WeakEntry)removed).key) == removed) weakMap.remove(((WeakEntry)removed).key);
        }
    }

    public void setRemovalListener(RemovalListener removalListener) {
        listener = removalListener;
    }

    public synchronized V put(K key, V value) {
        cleanUp();
        strongMap.put(key, value);
        // Returns the previous value for the key, or null if there was none or it was already
        // collected.
        WeakEntry<K, V> w = weakMap.put(key, new WeakEntry<>(key, value, queue));
        return w == null ? null : w.get();
    }

    public synchronized V get(K key) {
        cleanUp();
        // Strong values answer first; otherwise the weak entry is tried and yields null once
        // collected.
        V val = strongMap.get(key);
        if (val != null)
            return val;
        WeakEntry<K, V> r = weakMap.get(key);
        return r == null ? null : r.get();
    }
}
