package kd.bos.mservice.common.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 定长缓存，满时先淘汰最近最少使用的条目，可多线程共用
 */
public final class LRUCacheMap<K, V> {

    private final Map<K, V> map;

    public LRUCacheMap(int maxSize) {
        // Access order, so a read also counts as use. Every call takes the lock because a read
        // reorders the entries too.
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxSize;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }
}
