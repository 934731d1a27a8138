/*
 * Stand-in for a value type of play-services-measurement (its rule-evaluation values, shrunk by
 * R8; not served by Maven). Only what app.util.CommonUtils calls.
 */
package com.google.android.gms.internal.measurement;

import java.util.ArrayList;
import java.util.List;

/** A list value. */
public final class d_2 implements n_2 {
    public final List<n_2> a = new ArrayList<>();

    /** The length. */
    public int m() {
        return a.size();
    }

    /** Sets index to value, growing the list with undefined values. */
    public void o(int index, n_2 value) {
        while (a.size() <= index) {
            a.add(n_2.h);
        }
        a.set(index, value);
    }

    @Override
    public String toString() {
        return a.toString();
    }
}
