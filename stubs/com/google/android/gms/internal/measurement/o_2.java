/*
 * Stand-in for a value type of play-services-measurement (its rule-evaluation values, shrunk by
 * R8; not served by Maven). Only what app.util.CommonUtils calls.
 */
package com.google.android.gms.internal.measurement;

import java.util.List;

/** A named list of values (a call with its arguments). */
public final class o_2 implements n_2 {
    public final String a;
    public final List<n_2> b;

    public o_2(String name, List<n_2> values) {
        this.a = name;
        this.b = values;
    }

    @Override
    public String toString() {
        return a + b;
    }
}
