/*
 * Stand-in for a value type of play-services-measurement (its rule-evaluation values, shrunk by
 * R8; not served by Maven). Only what app.util.CommonUtils calls.
 */
package com.google.android.gms.internal.measurement;

import java.util.LinkedHashMap;
import java.util.Map;

/** A map value. */
public final class k_2 implements n_2 {
    public final Map<String, n_2> a = new LinkedHashMap<>();

    /** Puts value under key. */
    public void i(String key, n_2 value) {
        a.put(key, value);
    }

    @Override
    public String toString() {
        return a.toString();
    }
}
