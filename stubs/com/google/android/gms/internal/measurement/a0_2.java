package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.os.SystemClock;

/**
 * Stand-in for play-services-measurement's ad exposure tasks (shrunk to a0_2; not served by
 * Maven). Kind 0 starts the exposure of an ad unit; kind 1 ends it and logs an "_xa" event with
 * the exposure time in ms ("_xt").
 */
public final class a0_2 implements Runnable {
    public final k0_2 client;
    public final String adUnit;
    public final int kind;

    public a0_2(k0_2 client, String adUnit, int kind) {
        this.client = client;
        this.adUnit = adUnit;
        this.kind = kind;
    }

    @Override
    public void run() {
        long now = SystemClock.elapsedRealtime();
        Long start;
        synchronized (client.adExposures) {
            if (kind == 0) {
                client.adExposures.put(adUnit, now);
                return;
            }
            start = client.adExposures.remove(adUnit);
        }
        if (start != null) {
            Bundle params = new Bundle();
            params.putString("_ai", adUnit);
            params.putLong("_xt", now - start);
            client.a(new e0_2(client, "am", "_xa", params, false));
        }
    }
}
