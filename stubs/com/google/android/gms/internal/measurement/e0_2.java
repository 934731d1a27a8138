package com.google.android.gms.internal.measurement;

import android.os.Bundle;

/**
 * Stand-in for play-services-measurement's "log event" task (shrunk to e0_2; not served by
 * Maven): run by its client, it records the event there. Made with a receiver it is the "get user
 * properties" task: it answers the kept user properties whose names start with name (any when
 * null), those starting with "_" only when fromApp (include internal) is set.
 */
public final class e0_2 implements Runnable {
    public final k0_2 client;
    public final String origin;
    public final String name;
    public final Bundle params;
    public final boolean fromApp;
    public final G_2 receiver;

    public e0_2(k0_2 client, String origin, String name, Bundle params, boolean fromApp) {
        this.client = client;
        this.origin = origin;
        this.name = name;
        this.params = params;
        this.fromApp = fromApp;
        this.receiver = null;
    }

    public e0_2(k0_2 client, String origin, String prefix, boolean includeInternal, G_2 receiver) {
        this.client = client;
        this.origin = origin;
        this.name = prefix;
        this.params = null;
        this.fromApp = includeInternal;
        this.receiver = receiver;
    }

    @Override
    public void run() {
        if (receiver == null) {
            client.logEvent(this);
            return;
        }
        Bundle properties = new Bundle();
        synchronized (client.userProperties) {
            for (java.util.Map.Entry<String, Object> entry : client.userProperties.entrySet()) {
                String key = entry.getKey();
                if ((name == null || key.startsWith(name)) && (fromApp || !key.startsWith("_"))) {
                    Object value = entry.getValue();
                    if (value instanceof String) {
                        properties.putString(key, (String) value);
                    } else if (value instanceof Long) {
                        properties.putLong(key, (Long) value);
                    } else if (value instanceof Double) {
                        properties.putDouble(key, (Double) value);
                    }
                }
            }
        }
        receiver.b(properties);
    }
}
