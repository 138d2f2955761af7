/*
 * Checks LruCache at capacity 2, with a null key and a null value.
 */
package com.gartalin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LruCacheTest
{
    @Test
    public void keepsCapacityAndDropsLeastRecentlyUsed()
    {
        LruCache<String, String> cache = new LruCache<String, String>(2);
        cache.put(null, "all songs");
        cache.put("b", null);
        assertEquals("all songs", cache.get(null));
        // The get(null) just before made the null key the more recently used entry, so adding c
        // must evict b.
        cache.put("c", "c");
        assertNull(cache.get("b"));
        assertEquals("all songs", cache.get(null));
        assertEquals("c", cache.get("c"));
    }
}
