/*
 * Stand-in for a value type of play-services-measurement (its rule-evaluation values, shrunk by
 * R8; not served by Maven). Only what app.util.CommonUtils calls.
 */
package com.google.android.gms.internal.measurement;

/** A boolean value (null reads as false). */
public final class e_2 implements n_2 {
    public final boolean a;

    public e_2(Boolean value) {
        this.a = value != null && value;
    }

    @Override
    public String toString() {
        return Boolean.toString(a);
    }
}
