package com.google.android.gms.internal.measurement;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An NTFS volume's $UpCase table: the upper case of every UTF-16 unit, kept as 256 pages of 256
 * units. b(ch) returns the page of ch's high byte; the page index is ch's low byte.
 */
public final class H1_2 {
    public final char[][] pages = new char[256][];

    /**
     * Reads the table from the $UpCase data (65536 little-endian units); units the data does not
     * reach map to themselves.
     */
    public H1_2(ByteBuffer table) {
        ByteBuffer data = table.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int base = data.position();
        int count = data.remaining() / 2;
        for (int page = 0; page < 256; page++) {
            char[] units = new char[256];
            for (int i = 0; i < 256; i++) {
                int ch = page << 8 | i;
                units[i] = ch < count ? data.getChar(base + ch * 2) : (char) ch;
            }
            pages[page] = units;
        }
    }

    public final char[] b(char ch) {
        return pages[ch >>> 8];
    }
}
