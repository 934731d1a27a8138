/*
 * Base for file systems that sit at a byte offset on a LunChannel, storing the validated sector
 * size and a chunk size of eight sectors. The constructor registers the instance as the channel's
 * next, which closeAll clears again before closing the channel. writeRuns sets or clears bit
 * ranges given as RunExtents: it reads each affected chunk once through a ChannelOutput into a
 * SegmentedBitSet, applies every run, then writes all touched chunks back and closes the output.
 * getIdentity combines the USB device, interface id, LUN type and start sector into a
 * UsbPathBuilder.
 */
package app.io;

import app.bits.AbstractFileSystem;
import app.bits.AttributeException;
import app.bits.BitSequence;
import app.bits.RunExtent;
import app.bits.SegmentedBitSet;

import app.usb.command.LunChannel;

import app.usb2.UsbPathBuilder;

import com.lorsalor.usb.mass.MassStorageInterface;

import app.text.ErrorMessages;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractSectorFileSystem extends AbstractFileSystem implements Refreshable {
    public final LunChannel device;
    public final long volumeOffset;
    public final int sectorSize;
    public final int chunkSize;
    /**
     * Not assigned in this class, so it stays 0 until a value is stored; ClusterRunSource
     * multiplies cluster numbers by it.
     */
    public int bytesPerCluster;

    public AbstractSectorFileSystem(int sectorSize, long volumeOffset, LunChannel lun) {
        device = lun;
        this.volumeOffset = volumeOffset;

        // Only multiples of 512 from 512 to 4096 pass: 1536 is accepted, while 768 and 8192 throw.
        if (sectorSize < 0x200 || sectorSize % 0x200 != 0 || sectorSize > 0x1000) {
            throw new IllegalArgumentException(ErrorMessages.concat(sectorSize, "Illegal sector size: "));
        }
        this.sectorSize = sectorSize;
        // Links the channel back to this file system; closeAll clears the link.
        lun.next = this;
        // A chunk of chunkSize bits fills exactly one sector of bytes, for example 4096 bits in a
        // 512-byte sector.
        chunkSize = 8 * sectorSize;
    }

    /**
     * Clamps recommended down to totalClusters, then raises it to min, so min wins: recommended
     * 64, totalClusters 10, min 16 gives 10 and then 16. A result of 0 or below throws
     * AttributeException.
     */
    public static int computeOptimalSize(int recommended, long totalClusters, int min) {
        try {
            final int size = (recommended > totalClusters)
                    ? (int) totalClusters
                    : recommended;
            int optimalClusters = size < min
                    ? min
                    : size;
            if (optimalClusters <= 0)
                throw new AttributeException("Invalid Optimal File Size: (" + totalClusters + "," + min + ") " + recommended);
            return optimalClusters;
        } catch (Throwable t) {
            // Rethrows the AttributeException, or anything else thrown, unchanged and without
            // declaring it.
            throw sneakyThrow(t);
        }
    }

    /**
     * Allocates a little-endian buffer, a direct one when {@code readOnly} is set.
     */
    public static ByteBuffer allocateBuffer(int size, boolean readOnly) {
        ByteBuffer buffer = readOnly ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer;
    }

    public final void writeRuns(List<RunExtent> runExtents, boolean value, ChannelOutput out) {
        try {
            int writeSize = sectorSize;
            int bufferSize = chunkSize;

            try {
                Map<Integer, BitSequence> chunkSets = new HashMap<>(runExtents.size());
                // One sector-sized buffer is reused for every chunk read and write.
                ByteBuffer buffer = allocateBuffer(writeSize, device.storage.useDirectBuffers());
                // With 512-byte sectors bufferSize is 4096, and masking with -4096 clears the low
                // 12 bits, so bit 5000 rounds down to 4096, chunk 1.
                int clearBits = -bufferSize;
                for (RunExtent runExtent : runExtents) {
                    int firstBit = (int) runExtent.getStart();
                    final int lastBit = (int) runExtent.getEnd();
                    int bitPosition = firstBit & clearBits; // zero least significant bits
                    // A start that is negative after the int cast stays negative after masking and
                    // is rejected here.
                    if (bitPosition < 0) {
                        throw new IllegalArgumentException("Negative start: " + firstBit + " 0x" + Integer.toHexString(clearBits) + " " + runExtents);
                    }

                    int chunkIndex = bitPosition / bufferSize;
                    do {
                        BitSequence chunk = chunkSets.get(chunkIndex);
                        // Each chunk is read only once; later runs touching the same chunk update
                        // the cached set, so their changes accumulate before the write-back.
                        if (chunk == null) {
                            // restore the bitset from the storage source
                            ((Buffer) buffer).clear();
                            // Chunk n lives at byte n * sectorSize of the output, the same offset
                            // used when writing it back.
                            out.read(buffer, ((long) chunkIndex) * writeSize);
                            ((Buffer) buffer).flip();
                            SegmentedBitSet segmented = new SegmentedBitSet();
                            chunk = segmented;
                            segmented.appendFrom(buffer);
                            chunkSets.put(chunkIndex, chunk);
                        }
                        // Run 5000 to 9000 with 4096-bit chunks: the first pass has bitPosition
                        // 4096, start 904 and length 4096; the second has bitPosition 8192, start
                        // 0 and length 808.
                        final int start = (bitPosition >= firstBit) ? 0 : firstBit - bitPosition;
                        final int length = Math.min(bufferSize, lastBit - bitPosition);
                        chunk.setRange(start, length, value);
                        bitPosition += bufferSize;
                        chunkIndex++;
                    } while (bitPosition < lastBit);
                }
                // Write the bitsets back to storage
                for (Integer index : chunkSets.keySet()) {
                    BitSequence extents = chunkSets.get(index);
                    ((Buffer) buffer).clear();
                    extents.read(buffer);
                    ((Buffer) buffer).flip();
                    out.write(buffer, ((long) index) * writeSize);
                }
            } finally {
                // The output is closed whether the writes succeed or throw.
                out.close();
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public IOException closeAll() {
        super.closeAll();

        // The channel's back link is cleared before closing, so it no longer refers to this file
        // system.
        device.next = null;
        try {
            device.close();
        } catch (IOException ex) {
            // The close failure is returned rather than thrown; null means the channel closed
            // without error.
            return ex;
        }
        return null;
    }

    @Override
    public final int getBytesPerCluster() {
        return bytesPerCluster;
    }

    @Override
    public final Object getIdentity() {
        final MassStorageInterface storage = device.storage;
        UsbPathBuilder descriptor = new UsbPathBuilder(storage.context.device);
        descriptor.appendInt(storage.usbInterface.getId());
        descriptor.appendByte(device.lunInfo.type);
        // Start sector: volumeOffset 1 MiB with 512-byte sectors gives 2048.
        descriptor.appendLong(volumeOffset / sectorSize);
        return descriptor;
    }

    @Override
    public final boolean isReadOnly() {
        // Reports read-only from the same storage flag that makes allocateBuffer choose a direct
        // buffer.
        return device.storage.useDirectBuffers();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
