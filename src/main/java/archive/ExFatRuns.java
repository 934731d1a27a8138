package archive;

import app.bits.BitSequence;
import app.bits.SegmentedBitSet;

import java.nio.ByteBuffer;

/**
 * The exFAT allocation bitmap held in memory. {@code bits} is loaded from the bitmap file as it
 * is on disk (bit 0 is cluster 2); through this class it is indexed by cluster number, like the
 * allocation bits of a FAT volume, with clusters 0 and 1 counted as used.
 */
public final class ExFatRuns implements BitSequence {
    public final SegmentedBitSet bits;

    public ExFatRuns(SegmentedBitSet bits) {
        this.bits = bits;
    }

    @Override
    public void setRange(int index, int toIndex, boolean value) {
        bits.setRange(Math.max(index - 2, 0), toIndex - 2, value);
    }

    /**
     * Writes the bits as they are on disk.
     */
    @Override
    public int read(ByteBuffer buffer) {
        return bits.read(buffer);
    }

    @Override
    public int indexOf(int index, int endIndex, int length) {
        int found = bits.indexOf(Math.max(index - 2, 0), endIndex - 2, length);
        return found < 0 ? found : found + 2;
    }

    @Override
    public int nextClearBit(int index) {
        int found = bits.nextClearBit(Math.max(index - 2, 0));
        return found < 0 ? found : found + 2;
    }

    @Override
    public int nextSetBit(int index) {
        if (index < 2) {
            return index;
        }
        int found = bits.nextSetBit(index - 2);
        return found < 0 ? found : found + 2;
    }

    @Override
    public int cardinality() {
        return bits.cardinality() + 2;
    }

    @Override
    public boolean isEmpty() {
        return bits.isEmpty();
    }

    @Override
    public int length() {
        return bits.length() + 2;
    }

    @Override
    public void truncate(int length) {
        bits.truncate(length - 2);
    }
}
