package com.google.android.gms.internal.measurement;

import android.database.Cursor;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.ByteBuffer;

/**
 * The app's holder factory for its list adapters (R8 kept it under this name): a subclass
 * creates the view holders, and {@link #n(Object)} gives an item's view type. It also holds
 * static helpers: byte sizes as text and little- and big-endian integer reading.
 */
public abstract class d2_2 {
    public final int kind;

    public d2_2(int kind) {
        this.kind = kind;
    }

    /** Creates the holder for a view of type viewType. */
    public abstract RecyclerView.ViewHolder g(ViewGroup parent, int viewType);

    /** The view type of item; one type unless a subclass says otherwise. */
    public int n(Object item) {
        return 0;
    }

    /**
     * A byte count as text in 1024 steps: "512 B", "1.5 KB", "2.0 GB" (one decimal above bytes).
     */
    public static String p(long bytes) {
        if (bytes > -1024 && bytes < 1024) {
            return bytes + " B";
        }
        String units = "KMGTPE";
        long magnitude = Math.abs(bytes);
        int unit = 0;
        // 1024^unit <= magnitude < 1024^(unit+1), with unit 0 meaning KB
        while (unit < units.length() - 1 && magnitude >= 1024L << (10 * (unit + 1))) {
            unit++;
        }
        double value = bytes / (double) (1L << (10 * (unit + 1)));
        return String.format("%.1f %cB", value, units.charAt(unit));
    }

    /**
     * Reads an n-byte little-endian signed integer (n from 0 to 8) at the buffer's position and
     * moves past it. 0 bytes give 0.
     */
    public static long i(int n, ByteBuffer buffer) {
        long value = 0;
        for (int k = 0; k < n; k++) {
            value |= (buffer.get() & 0xFFL) << (8 * k);
        }
        if (n > 0 && n < 8) {
            // sign-extend from the top bit of the last byte
            int shift = 64 - 8 * n;
            value = value << shift >> shift;
        }
        return value;
    }

    /** Reads bytes (at most 8) as a big-endian integer. */
    public static long o(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = value << 8 | (b & 0xFF);
        }
        return value;
    }

    /** Closes a cursor, ignoring null and any failure. */
    public static void e(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }
}
