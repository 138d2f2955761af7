/*
 * Wraps an access-ordered LinkedHashMap in synchronized methods, so a read as well as a write
 * refreshes an entry's recency. The eldest entry is dropped once an insert pushes the size past
 * the limit.
 */
package com.gartalin.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps at most the given number of entries and drops the least recently used one beyond it.
 * Null keys and null values are allowed. Used from several threads.
 */
public class LruCache<K, V>
{
    private final LinkedHashMap<K, V> mMap;

    public LruCache(final int maxEntries)
    {
        mMap = new LinkedHashMap<K, V>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
            {
                // With maxEntries 2: put a, put b, get a, then put c evicts b.
                return size() > maxEntries;
            }
        };
    }

    public synchronized V get(K key)
    {
        return mMap.get(key);
    }

    public synchronized V put(K key, V value)
    {
        return mMap.put(key, value);
    }

    public synchronized V remove(K key)
    {
        return mMap.remove(key);
    }

    public synchronized void clear()
    {
        mMap.clear();
    }
}
