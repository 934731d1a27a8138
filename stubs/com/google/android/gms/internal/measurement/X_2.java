package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/**
 * Stand-in for play-services-measurement's "set conditional user property" task (shrunk to X_2;
 * not served by Maven): run by its client, it keeps the property there, replacing one of the same
 * name.
 */
public final class X_2 implements Runnable {
    public final k0_2 client;
    public final Bundle property;
    public final int kind;

    public X_2(k0_2 client, Bundle property, int kind) {
        this.client = client;
        this.property = property;
        this.kind = kind;
    }

    @Override
    public void run() {
        Bundle copy = new Bundle(property);
        synchronized (client.conditionalProperties) {
            client.removeConditionalProperty(copy.getString("name"));
            client.conditionalProperties.add(copy);
        }
    }
}
