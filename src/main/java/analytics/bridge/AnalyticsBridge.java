/*
 * Implements MeasurementApi by forwarding every call to the wrapped k0_2 instance, handing it a
 * task object built from that instance plus the call's arguments. The void methods only hand over
 * the task; the getters also pass a fresh G_2 receiver, read its result through c with a
 * per-method number (50, 500, 5000 or 10000) and convert it with G_2.f to the expected type. Where
 * that result is null, several getters substitute a default: an empty list or map, 25, or a
 * locally generated event id, while the string getters return null as is.
 */
package analytics.bridge;

import analytics.MeasurementApi;

import android.os.BaseBundle;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.G_2;
import com.google.android.gms.internal.measurement.X_2;
import com.google.android.gms.internal.measurement.Y_2;
import com.google.android.gms.internal.measurement.Z_2;
import com.google.android.gms.internal.measurement.a0_2;
import com.google.android.gms.internal.measurement.c0_2;
import com.google.android.gms.internal.measurement.e0_2;
import com.google.android.gms.internal.measurement.k0_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class AnalyticsBridge implements MeasurementApi {
    /**
     * Shared by every call; generateEventId also increments its d field when it builds a fallback
     * id.
     */
    public final k0_2 measurement;

    public AnalyticsBridge(k0_2 measurement) {
        this.measurement = measurement;
    }

    @Override
    public final void setConditionalUserProperty(Bundle bundle) {
        this.measurement.a(new X_2(this.measurement, bundle, 0));
    }

    @Override
    public final void beginAdUnitExposure(String str) {
        // beginAdUnitExposure and endAdUnitExposure build the same a0_2 task and differ only in
        // the final 0 versus 1; c0_2 and Y_2 likewise use their trailing int to tell calls apart.
        this.measurement.a(new a0_2(this.measurement, str, 0));
    }

    @Override
    public final void clearConditionalUserProperty(String str, String str2, Bundle bundle) {
        this.measurement.a(new Y_2(this.measurement, str, str2, bundle, 0));
    }

    @Override
    public final void endAdUnitExposure(String str) {
        this.measurement.a(new a0_2(this.measurement, str, 1));
    }

    @Override
    public final List getConditionalUserProperties(String str, String str2) {
        G_2 receiver = new G_2();
        this.measurement.a(new Y_2(this.measurement, str, str2, receiver, 1));
        List list = (List) G_2.f(receiver.c(5000L), List.class);
        // A null result becomes the immutable empty list, so callers never receive null from this
        // method.
        return list == null ? Collections.EMPTY_LIST : list;
    }

    @Override
    public final String getCurrentScreenName() {
        G_2 receiver = new G_2();
        this.measurement.a(new c0_2(this.measurement, receiver, 1));
        return (String) G_2.f(receiver.c(50L), String.class);
    }

    @Override
    public final String getGmpAppId() {
        G_2 receiver = new G_2();
        this.measurement.a(new c0_2(this.measurement, receiver, 4));
        return (String) G_2.f(receiver.c(500L), String.class);
    }

    @Override
    public final int getMaxUserProperties(String str) {
        G_2 receiver = new G_2();
        this.measurement.a(new Z_2(this.measurement, str, receiver, 1));
        Integer num = (Integer) G_2.f(receiver.c(10000L), Integer.class);
        // When the receiver yields no Integer, the limit defaults to 25.
        if (num == null) {
            return 25;
        }
        return num.intValue();
    }

    @Override
    public final Map getUserProperties(String str, String str2, boolean z) {
        G_2 receiver = new G_2();
        this.measurement.a(new e0_2(this.measurement, str, str2, z, receiver));
        BaseBundle n5 = receiver.c(5000L);
        // A missing or empty bundle yields the immutable empty map; otherwise a new mutable
        // HashMap is built.
        if (n5 == null || n5.size() == 0) {
            return Collections.EMPTY_MAP;
        }
        int size = n5.size();
        HashMap hashMap = new HashMap(size);
        for (String str3 : n5.keySet()) {
            Object obj = n5.get(str3);
            // Only Double, Long and String values are copied; any other type, or a null value, is
            // dropped, so a bundle {a: 1L, b: true} yields the map {a: 1L}.
            if ((obj instanceof Double) || (obj instanceof Long) || (obj instanceof String)) {
                hashMap.put(str3, obj);
            }
        }
        return hashMap;
    }

    @Override
    public final void logEvent(String str, String str2, Bundle bundle) {
        // Reuses the e0_2 task class with a Bundle and true in place of a receiver, so nothing is
        // read back.
        this.measurement.a(new e0_2(this.measurement, str, str2, bundle, true));
    }

    @Override
    public final long generateEventId() {
        G_2 receiver = new G_2();
        k0_2 measurement = this.measurement;
        measurement.a(new c0_2(measurement, receiver, 2));
        Long l5 = (Long) G_2.f(receiver.c(500L), Long.class);
        if (l5 == null) {
            // no answer in time: fall back to a locally generated id
            long nanoTime = System.nanoTime() ^ System.currentTimeMillis();
            // The pre-increment of the shared d field adds 1, 2, 3 and so on to successive
            // fallbacks, so two fallbacks on this instance differ even when their seeds are the
            // same.
            return new Random(nanoTime).nextLong() + ++measurement.d;
        }
        return l5;
    }

    @Override
    public final String getAppInstanceId() {
        G_2 receiver = new G_2();
        this.measurement.a(new c0_2(this.measurement, receiver, 3));
        return (String) G_2.f(receiver.c(500L), String.class);
    }

    @Override
    public final String getCachedAppId() {
        G_2 receiver = new G_2();
        this.measurement.a(new c0_2(this.measurement, receiver, 0));
        return (String) G_2.f(receiver.c(500L), String.class);
    }
}
