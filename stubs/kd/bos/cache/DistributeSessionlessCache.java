/*
 * Stand-in for the platform's distributed cache: an in-memory store of plain values, sets and
 * hashes under string keys, each key with an optional time-out after which it is gone.
 */
package kd.bos.cache;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private static class Entry {
        Object value;
        long expiresAt = Long.MAX_VALUE;
    }

    private final Map<String, Entry> store = new HashMap<>();

    private Entry live(String key) {
        Entry entry = store.get(key);
        if (entry != null && System.currentTimeMillis() >= entry.expiresAt) {
            store.remove(key);
            return null;
        }
        return entry;
    }

    @SuppressWarnings("unchecked")
    private <T> T holder(String key, Class<T> type, boolean create) {
        Entry entry = live(key);
        if (entry == null || !type.isInstance(entry.value)) {
            if (!create) {
                return null;
            }
            entry = new Entry();
            entry.value = type == Set.class ? new LinkedHashSet<String>() : new HashMap<String, String>();
            store.put(key, entry);
        }
        return (T) entry.value;
    }

    public synchronized void addToSet(String key, String[] values, int timeoutSeconds) {
        Set<String> set = holder(key, Set.class, true);
        for (String value : values) {
            set.add(value);
        }
        store.get(key).expiresAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeoutSeconds);
    }

    public synchronized void removeSetValues(String key, String[] values) {
        Set<String> set = holder(key, Set.class, false);
        if (set != null) {
            for (String value : values) {
                set.remove(value);
            }
        }
    }

    public synchronized int getSetLength(String key) {
        Set<String> set = holder(key, Set.class, false);
        return set == null ? 0 : set.size();
    }

    public synchronized String[] getSetValues(String key) {
        Set<String> set = holder(key, Set.class, false);
        return set == null ? new String[0] : set.toArray(new String[0]);
    }

    public synchronized void put(String key, String field, String value) {
        Map<String, String> hash = holder(key, Map.class, true);
        hash.put(field, value);
    }

    public synchronized void put(String key, String value, int timeout, TimeUnit unit) {
        Entry entry = new Entry();
        entry.value = value;
        entry.expiresAt = System.currentTimeMillis() + unit.toMillis(timeout);
        store.put(key, entry);
    }

    public synchronized Object get(String key) {
        Entry entry = live(key);
        return entry == null ? null : entry.value;
    }

    public synchronized Object get(String key, String field) {
        Map<String, String> hash = holder(key, Map.class, false);
        return hash == null ? null : hash.get(field);
    }

    public synchronized void remove(String key) {
        store.remove(key);
    }

    public synchronized void remove(String key, String field) {
        remove(key, new String[] {field});
    }

    public synchronized void remove(String key, String[] fields) {
        Map<String, String> hash = holder(key, Map.class, false);
        if (hash != null) {
            for (String field : fields) {
                hash.remove(field);
            }
        }
    }
}
