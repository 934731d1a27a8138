/*
 * Stand-in for play-services-measurement (not served by Maven): the user-property registrar.
 * Only what EventTask (mode 1) calls.
 */
package app.tasks;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the last value set for each property name, with its origin and time, in memory. */
public final class TriggerRegistrar {
    public final Map<String, Object[]> properties = new LinkedHashMap<>();

    public synchronized void register(long time, Object value, String name, String origin) {
        properties.put(name, new Object[]{value, origin, time});
        Log.v("Measurement", "Setting user property: " + name + " = " + value + " (" + origin + ")");
    }
}
