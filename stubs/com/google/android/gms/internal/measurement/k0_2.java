package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for play-services-measurement's event client (shrunk to k0_2; not served by Maven):
 * it runs the tasks handed to it, and a logged event is kept in memory and written to the log.
 */
public final class k0_2 {
    /** Every event logged so far, in order. */
    public final List<e0_2> events = new ArrayList<>();

    /** Runs a task of this client. */
    public void a(e0_2 task) {
        task.run();
    }

    void logEvent(e0_2 event) {
        synchronized (events) {
            events.add(event);
        }
        Bundle params = event.params;
        Log.i("FirebaseAnalytics", "Logging event: " + event.name + " " + params);
    }
}
