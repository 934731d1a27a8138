package com.google.android.gms.internal.measurement;

/**
 * Stand-in for the Supplier that play-services-measurement shades from Guava (shrunk to u2_2;
 * not served by Maven): gives one value. The app.util.supplier classes implement and wrap it.
 */
public interface u2_2 {
    Object get();
}
