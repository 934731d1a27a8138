package app.bits;

import java.nio.ByteBuffer;

/**
 * A sequence of bits, such as an allocation bitmap (bit n = cluster n in use).
 */
public interface BitSequence {

    /** Sets bits index (inclusive) to toIndex (exclusive) to value. */
    void setRange(int index, int toIndex, boolean value);

    /** Writes the bits from bit 0 into buffer, 8 per byte, least significant first. */
    int read(ByteBuffer buffer);

    /** First index from index to endIndex that starts length clear bits, or -1. */
    int indexOf(int index, int endIndex, int length);

    int nextClearBit(int index);

    int nextSetBit(int index);

    /** Number of set bits. */
    int cardinality();

    boolean isEmpty();

    int length();

    void truncate(int length);
}
