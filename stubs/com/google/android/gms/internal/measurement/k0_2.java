package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for play-services-measurement's event client (shrunk to k0_2; not served by Maven):
 * it runs the tasks handed to it, and a logged event is kept in memory and written to the log;
 * so are the conditional user properties, user properties and ad exposures the tasks set.
 */
public final class k0_2 {
    /** Every event logged so far, in order. */
    public final List<e0_2> events = new ArrayList<>();

    /** How many user properties an origin may set. */
    public static final int MAX_USER_PROPERTIES = 25;

    /** Counter of the event ids the app made itself (AnalyticsBridge.generateEventId). */
    public long d;

    final List<Bundle> conditionalProperties = new ArrayList<>();
    final Map<String, Object> userProperties = new HashMap<>();
    final Map<String, Long> adExposures = new HashMap<>();
    /** The app's package (set by FirebaseAnalytics); the current screen name and the GMP app id,
     * which nothing sets here (no Firebase project is configured). */
    public String cachedAppId;
    public String currentScreenName;
    public String gmpAppId;
    private String appInstanceId;
    private final SecureRandom random = new SecureRandom();

    /** Runs a task of this client. */
    public void a(Runnable task) {
        task.run();
    }

    /** Drops the conditional user property of that name (call holding conditionalProperties). */
    void removeConditionalProperty(String name) {
        for (int i = conditionalProperties.size() - 1; i >= 0; i--) {
            if (name != null && name.equals(conditionalProperties.get(i).getString("name"))) {
                conditionalProperties.remove(i);
            }
        }
    }

    synchronized long nextEventId() {
        return random.nextLong();
    }

    /** This app instance's id, made at random on first use. */
    synchronized String appInstanceId() {
        if (appInstanceId == null) {
            appInstanceId = UUID.randomUUID().toString().replace("-", "");
        }
        return appInstanceId;
    }

    void logEvent(e0_2 event) {
        synchronized (events) {
            events.add(event);
        }
        Bundle params = event.params;
        Log.i("FirebaseAnalytics", "Logging event: " + event.name + " " + params);
    }
}
