package com.google.android.gms.internal.measurement;

/**
 * Stand-in for play-services-measurement's flag-set loader (not served by Maven): a() makes sure
 * the flag set is read before a flag is checked; here the flags are their defaults, so there is
 * nothing to read.
 */
public final class O3 {
    public static void a() {
    }
}
