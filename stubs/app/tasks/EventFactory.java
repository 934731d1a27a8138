/*
 * Stand-in for play-services-measurement (not served by Maven): builds an event's parameters.
 * Only what EventTask (screen view) calls.
 */
package app.tasks;

import android.os.Bundle;

import java.util.List;

/** Copies the caller's parameters for a new event, leaving out those named in skip. */
public final class EventFactory {
    public Bundle createEvent(String name, Bundle params, List<String> skip, boolean fromApp) {
        Bundle event = params != null ? new Bundle(params) : new Bundle();
        if (skip != null) {
            for (String key : skip) {
                event.remove(key);
            }
        }
        return event;
    }
}
