package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for play-services-measurement's conditional user property tasks (shrunk to Y_2; not
 * served by Maven). Kind 0 clears the property named first and logs the clear event (second, with
 * the bundle as its parameters) when one is named; kind 1 answers the receiver with the kept
 * properties of origin first (any when null) whose names start with second (any when null).
 */
public final class Y_2 implements Runnable {
    public final k0_2 client;
    public final String first;
    public final String second;
    public final Object argument;
    public final int kind;

    public Y_2(k0_2 client, String first, String second, Object argument, int kind) {
        this.client = client;
        this.first = first;
        this.second = second;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            synchronized (client.conditionalProperties) {
                client.removeConditionalProperty(first);
            }
            if (second != null) {
                client.a(new e0_2(client, "app", second, (Bundle) argument, true));
            }
            return;
        }
        ArrayList<Bundle> found = new ArrayList<>();
        synchronized (client.conditionalProperties) {
            for (Bundle property : client.conditionalProperties) {
                String name = property.getString("name", "");
                if ((first == null || first.equals(property.getString("origin")))
                        && (second == null || name.startsWith(second))) {
                    found.add(new Bundle(property));
                }
            }
        }
        ((G_2) argument).b(G_2.answer(found));
    }
}
