/*
 * Stand-in for a value type of play-services-measurement (its rule-evaluation values, shrunk by
 * R8; not served by Maven). Only what app.util.CommonUtils calls.
 */
package com.google.android.gms.internal.measurement;

/** A measurement value. h is "undefined", i is null, o is the empty string. */
public interface n_2 {
    n_2 h = new n_2() {
        @Override
        public String toString() {
            return "undefined";
        }
    };
    n_2 i = new n_2() {
        @Override
        public String toString() {
            return "null";
        }
    };
    n_2 o = new q_2("");
}
