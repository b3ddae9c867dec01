/*
 * Checks eviction by access order in a two-entry cache: reading "a" makes "b" the eldest entry, so
 * adding "c" evicts "b" and keeps "a".
 */
package kd.bos.mservice.common.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class LRUCacheMapTest {

    @Test
    void dropsLeastRecentlyUsedEntryOnceFull() {
        LRUCacheMap<String, Boolean> cache = new LRUCacheMap<>(2);
        cache.put("a", true);
        cache.put("b", false);
        cache.get("a");
        // The size reaches 3, above the limit of 2, so the eldest entry is removed.
        cache.put("c", true);
        assertNull(cache.get("b"));
        assertEquals(true, cache.get("a"));
        assertEquals(true, cache.get("c"));
    }
}
