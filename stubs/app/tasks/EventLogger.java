/*
 * Stand-in for play-services-measurement (not served by Maven): a log channel, which also logs events.
 * Only what BlockGroup's engagement role and TaskRunnable call.
 */
package app.tasks;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Writes log lines to android.util.Log; logged events are kept in memory and logged. */
public final class EventLogger {
    public final String channel;
    public final List<Bundle> events = new ArrayList<>();

    public EventLogger(String channel) {
        this.channel = channel;
    }

    public void log(Object value, String message) {
        Log.v("Measurement", channel + ": " + message + ": " + value);
    }

    public void info(String message) {
        Log.i("Measurement", channel + ": " + message);
    }

    public void logEvent(String origin, String name, Bundle params) {
        Bundle event = new Bundle(params);
        event.putString("_o", origin);
        event.putString("_n", name);
        synchronized (events) {
            events.add(event);
        }
        Log.i("Measurement", "Logging event: origin=" + origin + " name=" + name + " " + params);
    }
}
