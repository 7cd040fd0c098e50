/*
 * A HashMap that also keeps reverseMap, which points each value back to its key, so lookups work
 * both ways. put, putAll, remove and clear update both maps together, and putting a value already
 * held under another key first removes that older entry.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

public class BidirectionalMap<K, V> extends HashMap<K, V> {
    public final HashMap<V, K> reverseMap;

    public BidirectionalMap() {
        this.reverseMap = new HashMap<>();
    }

    @Override
    public V put(K key, V value) {
        // Each value may lead back to only one key, so the older pair goes.
        if (containsValue(value)) {
            K oldKey = reverseMap.get(value);
            remove(oldKey);
        }
        // The key's earlier value, if any, no longer leads back to it.
        if (containsKey(key)) {
            reverseMap.remove(get(key));
        }
        reverseMap.put(value, key);
        return super.put(key, value);
    }

    @Override
    public void clear() {
        super.clear();
        reverseMap.clear();
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        for (K key : m.keySet()) {
            put(key, m.get(key));
        }
    }

    @Override
    public V remove(Object key) {
        if (this.containsKey(key)) {
            reverseMap.remove(get(key));
        }
        return super.remove(key);
    }
}
