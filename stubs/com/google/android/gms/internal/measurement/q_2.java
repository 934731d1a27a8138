/*
 * Stand-in for a value type of play-services-measurement (its rule-evaluation values, shrunk by
 * R8; not served by Maven). Only what app.util.CommonUtils calls.
 */
package com.google.android.gms.internal.measurement;

/** A string value. */
public final class q_2 implements n_2 {
    public final String a;

    public q_2(String value) {
        this.a = value == null ? "" : value;
    }

    @Override
    public String toString() {
        return a;
    }
}
