/*
 * Reads four consecutive 32-bit integers from a buffer as one key. Keys are compared as unsigned
 * words, with the first word most significant, and printed as 32 hex digits after "0x".
 */
package app.ntfs;

import java.nio.ByteBuffer;

public final class RecordKey implements Comparable {
    public final int[] words = new int[4];

    public RecordKey(int offset, ByteBuffer buffer) {
        int i = 0;
        while (true) {
            int[] iArr = this.words;
            if (i < iArr.length) {
                iArr[i] = buffer.getInt((i * 4) + offset);
                i++;
            } else {
                return;
            }
        }
    }

    @Override
    public final int compareTo(Object other) {
        RecordKey record = (RecordKey) other;

        for (int i = 0; i < 4; i++) {

            // unsigned
            int correctedThis = (int) (this.words[i] + 0x80000000L);
            int correctedThat = (int) (record.words[i] + 0x80000000L);

            // Compare the "converted signed" integers
            final int result = Integer.compare(correctedThis, correctedThat);

            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append("0x");
        for (int i : this.words) {
            String hexString = Integer.toHexString(i);
            if (hexString.length() < 8) {
                // Pads to eight digits. toHexString gives at least one digit, so at most seven
                // zeros are needed, e.g. "a3" gets six.
                hexString = "0000000".substring(0, 8 - hexString.length()) + hexString;
            }
            sb.append(hexString);
        }
        return sb.toString();
    }
}
