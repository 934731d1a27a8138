package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/**
 * Stand-in for play-services-measurement's "log event" task (shrunk to e0_2; not served by
 * Maven): run by its client, it records the event there.
 */
public final class e0_2 implements Runnable {
    public final k0_2 client;
    public final String origin;
    public final String name;
    public final Bundle params;
    public final boolean fromApp;

    public e0_2(k0_2 client, String origin, String name, Bundle params, boolean fromApp) {
        this.client = client;
        this.origin = origin;
        this.name = name;
        this.params = params;
        this.fromApp = fromApp;
    }

    @Override
    public void run() {
        client.logEvent(this);
    }
}
