/*
 * Stand-in for play-services-measurement (not served by Maven): the measurement store.
 * Only what StorageCallable's measurement kinds (0-2) and DatabaseQueryTask call.
 */
package app.tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stored records by name, kept in memory. */
public final class MeasurementStore {
    public final Map<String, List<Object>> records = new LinkedHashMap<>();
    public boolean initialized = true;

    public synchronized void add(String name, Object record) {
        records.computeIfAbsent(name, k -> new ArrayList<>()).add(record);
    }

    /** The first record stored under name, or null. */
    public synchronized Object findByName(String name) {
        List<Object> list = records.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    /** Every record stored under name (a copy). */
    public synchronized List<Object> findAll(String name) {
        List<Object> list = records.get(name);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * The records (of this one app; appId and origin name it) whose name starts with namePrefix;
     * a null or empty prefix gives them all.
     */
    public synchronized List<Object> findByFilter(String appId, String origin, String namePrefix) {
        List<Object> found = new ArrayList<>();
        for (Map.Entry<String, List<Object>> entry : records.entrySet()) {
            if (namePrefix == null || entry.getKey().startsWith(namePrefix)) {
                found.addAll(entry.getValue());
            }
        }
        return found;
    }

    /** The records (of this one app) stored under name, or all of them for a null name. */
    public synchronized List<Object> findAll(String appId, String origin, String name) {
        return name == null ? findByFilter(appId, origin, null) : findAll(name);
    }
}
