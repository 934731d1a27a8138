package com.google.android.gms.internal.measurement;

import android.os.Trace;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Static helpers R8 kept under this name: buffer slicing and tracing.
 */
public final class I1_2 {
    private I1_2() {
    }

    /**
     * The next n bytes of buffer as a little-endian slice of capacity n; the buffer's position
     * stays (its callers, the NTFS record parsers, step past the slice by its capacity).
     */
    public static ByteBuffer D(int n, ByteBuffer buffer) {
        ByteBuffer part = buffer.duplicate();
        part.limit(part.position() + n);
        ByteBuffer slice = part.slice();
        slice.order(ByteOrder.LITTLE_ENDIAN);
        return slice;
    }

    /** Starts a trace section. */
    public static void e(String sectionName) {
        Trace.beginSection(sectionName);
    }
}
