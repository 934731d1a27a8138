/*
 * Stand-in for a value type of play-services-measurement (its rule-evaluation values, shrunk by
 * R8; not served by Maven). Only what app.util.CommonUtils calls.
 */
package com.google.android.gms.internal.measurement;

/** A number value (null reads as NaN). */
public final class g_2 implements n_2 {
    public final Double a;

    public g_2(Double value) {
        this.a = value == null ? Double.valueOf(Double.NaN) : value;
    }

    @Override
    public String toString() {
        return a.toString();
    }
}
