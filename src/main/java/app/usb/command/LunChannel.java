/*
 * Gives byte-addressed read and write access to a LUN over a MassStorageInterface. The constructor
 * derives block arithmetic from the LUN's block size, picks 10- or 16-byte read/write commands
 * from the block count, allocates two bounce buffers and registers the channel as a close listener
 * on the storage. read and readBlock both clamp the request to capacity, round it out to whole
 * blocks and split it into chunks of at most maxIo bytes. A block-aligned chunk goes straight to
 * or from the caller's buffer; otherwise the partial first and last blocks pass through the bounce
 * buffers, and readBlock reads those blocks first so that the bytes it does not replace are
 * written back unchanged.
 */
package app.usb.command;

import app.io.PositionalReader;
import app.io.Refreshable;
import app.ntfs.UsbDriver;

import com.lorsalor.usb.mass.MassStorageInterface;

import app.logging.Log2;
import app.scsi.SenseCodes;
import app.text.ErrorMessages;

import lombok.SneakyThrows;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

public final class LunChannel implements PositionalReader, Refreshable {
    public final int alignMask;
    public final int blockSize;
    public final ByteBuffer buffer;
    public final ByteBuffer buffer2;
    public final long capacity;
    /**
     * Bounce-buffer size: at least one block and at least one packet.
     */
    public final int maxChunk;
    public final int maxIo;
    /**
     * Used as a mask, -maxChunk rounds a length down to a multiple of maxChunk when maxChunk is a
     * power of two; for example, 1300 & -512 = 1024.
     */
    public final int negMaxChunk;
    /**
     * Scratch list of the buffers gathered for one multi-buffer transfer, cleared before and after
     * each use.
     */
    public final ArrayList<ByteBuffer> pending;
    public final ReadWriteCommand readCmd;
    public final int shift;
    /**
     * Block number that splits the area below it, which readBlock treats as the system area, from
     * the data area at or above it; set from a byte offset by setSystemLimit.
     */
    public long systemLimit;
    public final MassStorageInterface storage;
    public final ReadWriteCommand writeCmd;
    /**
     * Refreshable that refresh and close notify; close also clears it.
     */
    public Refreshable next;
    public final int mask;
    public final Lun lunInfo;

    public LunChannel(final MassStorageInterface aStorage, Lun aLun) {
        this.pending = new ArrayList<>(3);
        this.storage = aStorage;
        this.lunInfo = aLun;
        this.blockSize = aLun.getBlockSize();
        if (this.blockSize <= 0) {
            throw new IllegalArgumentException();
        }
        // The shift and masks treat blockSize as a power of two. For example, 512 gives shift 9,
        // mask 0x1FF and alignMask ~0x1FF, so offset & mask is the position inside a block and (n
        // + mask) & alignMask rounds n up to whole blocks.
        this.shift = 31 - Integer.numberOfLeadingZeros(this.blockSize);
        this.mask = this.blockSize - 1;
        this.alignMask = ~this.mask;
        // 64 KiB per transfer, or 512 KiB when the packet size is exactly 1024.
        this.maxIo = aStorage.getMaxPacketSize() != 1024 ? 0x10000 : 0x80000;
        Log2.log(Level.INFO, "Mass", ErrorMessages.concat(this.maxIo, "Max IO: "));
        this.maxChunk = Math.max(aStorage.getMaxPacketSize(), this.blockSize);
        this.negMaxChunk = -this.maxChunk;
        final boolean useDirectBuffers = aStorage.useDirectBuffers();
        this.buffer = UsbDriver.allocateBuffer(this.maxChunk, useDirectBuffers);
        this.buffer2 = UsbDriver.allocateBuffer(this.maxChunk, useDirectBuffers);
        this.capacity = aLun.getTotalBytes();
        // A block count above 0xFFFFFFFF does not fit a 32-bit block address, so the 16-byte
        // commands are used.
        if (aLun.getBlockCount() > 0xFFFFFFFFL) {
            this.readCmd = new Rw16Command(
                    Rw16Command.READ_16_CDB,
                    aLun.type,
                    this.shift,
                    0);
            this.writeCmd = new Rw16Command(
                    Rw16Command.WRITE_16_CDB,
                    aLun.type,
                    this.shift,
                    1);
        } else {
            this.readCmd = new Rw10Command(
                    Rw10Command.READ_10_CDB,
                    aLun.type,
                    this.shift,
                    0);
            this.writeCmd = new Rw10Command(
                    Rw10Command.WRITE_10_CDB,
                    aLun.type,
                    this.shift,
                    1);
        }
        // contains compares with equals, which LunChannel does not override, so this only skips
        // registering the same object twice.
        final CopyOnWriteArrayList closeListeners = aStorage.closeListeners;
        if (!closeListeners.contains(this)) {
            closeListeners.add(this);
        }
    }

    public final void setSystemLimit(final long a) {
        // Stores the limit in blocks: with 512-byte blocks, a byte offset of 0x100000 becomes
        // block 2048.
        this.systemLimit = a >>> this.shift;
    }

    @Override
    public final void close() throws IOException {
        // next is cleared before it is refreshed, so a refresh that calls back into this channel
        // finds nothing to forward to.
        final Refreshable next = this.next;
        this.next = null;
        if (next != null) {
            next.refresh();
        }
        final MassStorageInterface aStorage = this.storage;
        final CopyOnWriteArrayList closeListeners = aStorage.closeListeners;
        closeListeners.remove(this);
        // The storage is closed only after the last registered listener, whether a channel or a
        // LunHandle, has left.
        if (closeListeners.isEmpty()) {
            aStorage.close();
        }
    }

    // Writes the remaining bytes of the buffer to the device at the given offset
    @Override
    public final int readBlock(final ByteBuffer destination, final long sourceOffset, final int mode) throws IOException {
        // Locking the storage makes this call wait for any other block that locks the same
        // storage, including read, so this channel's commands and bounce buffers serve one
        // transfer at a time.
        synchronized (this.storage) {
            final int startPos = destination.position();
            int limit = destination.limit();
            int length = limit - startPos;
            final ByteBuffer duplicate = destination.duplicate();
            // A write that runs past capacity is cut short; for example, capacity 4096, offset
            // 4000 and 200 bytes becomes a 96-byte write. An offset at or beyond capacity returns
            // -1.
            if (length + sourceOffset > this.capacity) {
                if (sourceOffset >= this.capacity) {
                    return -1;
                }
                limit = (int) (this.capacity - sourceOffset) + startPos;
                length = limit - startPos;
                duplicate.limit(limit);
            }
            // Example with 512-byte blocks, offset 1000 and 100 bytes: head = 488, and 488 + 100 =
            // 588 is not a block multiple, so partialTail is true. total rounds 588 up to 1024,
            // and block = 1.
            int head = this.mask & (int) sourceOffset;
            final boolean partialTail = (head + length & this.mask) != 0;
            final int total = head + length + this.mask & this.alignMask;
            long block = sourceOffset >>> this.shift;
            // Access 0 refuses every write and 1 refuses a range whose start lies below systemLimit.
            // Access 2 refuses a start block at or past systemLimit; other values are not checked.
            final int access = SenseCodes.ordinal(mode);
            switch (access) {
                case 0: {
                    throw new IOException("Attempted to write with read only access.");
                }
                case 1: {
                    if (block < this.systemLimit) {
                        throw new IOException("Attempted to write to system area without access. 0x" + Long.toHexString(block) + " 0x" + Integer.toHexString(total >>> this.shift) + " 0x" + Long.toHexString(this.systemLimit));
                    }
                    break;
                }
                case 2: {
                    if (block >= this.systemLimit) {
                        throw new IOException("System attempted to write to data area");
                    }
                    break;
                }
            }
            int chunk;
            for (int remaining = total; remaining > 0; remaining -= chunk) {
                // -1L << 31 marks a chunk without a partial last block
                long tailBlock = -1L << 31;
                // Only the last chunk can hold the partial last block; tailBlock is then that
                // chunk's final block, e.g. block 1 with 1024 bytes left gives 1 + 2 - 1 = 2.
                if (remaining > this.maxIo) {
                    chunk = this.maxIo;
                } else {
                    if (partialTail) {
                        tailBlock = block + (remaining >>> this.shift) - 1L;
                    }
                    chunk = remaining;
                }
                // Whole blocks at both ends: the caller's bytes are written in place, with the
                // limit narrowed to this chunk and restored afterwards.
                if (head == 0 && tailBlock == -1L << 31) {
                    duplicate.limit(duplicate.position() + chunk);
                    this.writeCmd.setAddressAndCount(chunk, block);
                    this.storage.transferBuffer(this.writeCmd, duplicate);
                    duplicate.limit(limit);
                } else if (chunk <= this.maxChunk) {
                    // Read-modify-write of the partial block through the bounce buffer
                    int readEnd;
                    int readLength;
                    int offset;
                    // With a partial head, the read starts at the first block and covers just that
                    // block, or the whole chunk when it also ends partway. For example, with a
                    // 1024-byte maxChunk, offset 1000 and 100 bytes, it reads blocks 1 and 2, puts
                    // the 100 bytes at 488 and writes all 1024 bytes back.
                    if (head != 0) {
                        if (tailBlock == -1L << 31) {
                            readEnd = this.blockSize;
                        } else {
                            readEnd = chunk;
                        }
                        tailBlock = block;
                        readLength = readEnd;
                        offset = 0;
                    } else {
                        readLength = this.blockSize;
                        offset = chunk - readLength;
                        readEnd = chunk;
                    }
                    this.buffer.limit(readEnd);
                    this.buffer.position(offset);
                    this.readCmd.setAddressAndCount(readLength, tailBlock);
                    this.storage.transferBuffer(this.readCmd, this.buffer);
                    // The caller's remaining bytes go in from head onward; the bytes around them
                    // keep what was just read from the device.
                    this.buffer.limit(duplicate.remaining() + head);
                    this.buffer.position(head);
                    this.buffer.put(duplicate);
                    this.buffer.clear();
                    this.buffer.limit(chunk);
                    this.writeCmd.setAddressAndCount(chunk, block);
                    this.storage.transferBuffer(this.writeCmd, this.buffer);
                }
                else {
                    // The chunk is too large for one bounce buffer, so a head buffer, a slice of
                    // the caller's data and a tail buffer are sent as one write.
                    int tailState;
                    if (tailBlock < -1L << 31) {
                        tailState = -1;
                    }
                    else if (tailBlock == -1L << 31) {
                        tailState = 0;
                    }
                    else {
                        tailState = 1;
                    }
                    int left;
                    // A partial end reserves its last block for buffer2, so that block is left out
                    // of left.
                    if (tailState == 0) {
                        left = chunk;
                    }
                    else {
                        left = chunk - this.blockSize;
                    }
                    this.pending.clear();
                    // The head buffer holds maxChunk bytes: its first block is read from the
                    // device, and everything from head onward comes from the caller. Later chunks
                    // then start aligned, so head is reset.
                    if (head > 0) {
                        this.buffer.clear();
                        this.buffer.limit(this.blockSize);
                        this.readCmd.setAddressAndCount(this.blockSize, block);
                        this.storage.transferBuffer(this.readCmd, this.buffer);
                        this.buffer.clear();
                        this.buffer.position(head);
                        duplicate.limit(duplicate.position() + this.buffer.remaining());
                        this.buffer.put(duplicate);
                        duplicate.limit(limit);
                        this.buffer.clear();
                        this.pending.add(this.buffer);
                        left -= this.maxChunk;
                        head = 0;
                    }
                    int middle;
                    // Before a partial end, the direct slice is rounded down to whole maxChunk
                    // units, and the remainder goes into the tail buffer.
                    if (tailState != 0) {
                        middle = (this.negMaxChunk & left);
                    }
                    else {
                        middle = left;
                    }
                    if (middle > 0) {
                        final ByteBuffer slice = duplicate.duplicate();
                        final int sliceEnd = duplicate.position() + middle;
                        slice.limit(sliceEnd);
                        duplicate.position(sliceEnd);
                        this.pending.add(slice);
                        left -= middle;
                    }
                    // buffer2 gets the leftover caller bytes followed by the last block read from
                    // the device, so the part it does not replace is written back unchanged.
                    // Worked case with 512-byte blocks and maxChunk, offset 1000 and 2000 bytes:
                    // chunk 2560 from block 1, left 2048; the head takes 24 caller bytes, leaving
                    // 1536; the slice takes 1536; the tail reads block 5 and takes the last 440
                    // bytes, giving 512 + 1536 + 512 = 2560.
                    if (tailState != 0) {
                        final int tailEnd = left + this.blockSize;
                        this.buffer2.limit(tailEnd);
                        this.buffer2.position(tailEnd - this.blockSize);
                        this.readCmd.setAddressAndCount(this.blockSize, tailBlock);
                        this.storage.transferBuffer(this.readCmd, this.buffer2);
                        this.buffer2.clear();
                        this.buffer2.put(duplicate);
                        this.buffer2.clear();
                        this.buffer2.limit(tailEnd);
                        this.pending.add(this.buffer2);
                    }
                    this.writeCmd.setAddressAndCount(chunk, block);
                    final MassStorageInterface storage2 = this.storage;
                    final Command command = this.writeCmd;
                    final ArrayList<ByteBuffer> list = this.pending;
                    final ByteBuffer[] mBuffers = list.toArray(MassStorageInterface.EMPTY_BUFFERS);
                    // mark records each buffer's current position before the transfer moves it.
                    for (final ByteBuffer byteBuffer : mBuffers) {
                        byteBuffer.mark();
                    }
                    storage2.transferBuffers(command, mBuffers, 3);
                    this.pending.clear();
                }
                // Advances the device address past the blocks this chunk covered.
                block += (long) (chunk >>> this.shift);
            }
            // The return value is how far the duplicate's position moved from startPos, and the
            // caller's position is set to match.
            destination.position(duplicate.position());
            return destination.position() - startPos;
        }
    }

    @Override
    public final void refresh() {
        // Forwards to next without clearing it, unlike close.
        final Refreshable next = this.next;
        if (next != null) {
            next.refresh();
        }
    }

    @Override
    @SneakyThrows
    public final int read(final ByteBuffer destination, final long sourceOffset) {
        synchronized (this.storage) {
            final int startPos = destination.position();
            int limit = destination.limit();
            int length = limit - startPos;
            final ByteBuffer duplicate = destination.duplicate();
            // Same clamping as readBlock: a read past the end is shortened, and one that starts at
            // or after capacity returns -1.
            if (length + sourceOffset > this.capacity) {
                if (sourceOffset >= this.capacity) {
                    return -1;
                }
                limit = (int) (this.capacity - sourceOffset) + startPos;
                length = limit - startPos;
                duplicate.limit(limit);
            }
            int head = this.mask & (int) sourceOffset;
            final boolean partialTail = (head + length & this.mask) != 0;
            final int total = (head + length + this.mask & this.alignMask);
            long block = sourceOffset >>> this.shift;
            int chunk;
            for (int remaining = total; remaining > 0; remaining -= chunk) {
                boolean tail;
                if (remaining > this.maxIo) {
                    chunk = this.maxIo;
                    tail = false;
                } else {
                    chunk = remaining;
                    tail = partialTail;
                }
                // The command is set for the whole chunk before the branch, so every path below
                // reads the same block range.
                this.readCmd.setAddressAndCount(chunk, block);
                // Aligned chunk: the device fills the caller's buffer directly.
                if (head == 0 && !tail) {
                    duplicate.limit(duplicate.position() + chunk);
                    this.storage.transferBuffer(this.readCmd, duplicate);
                    duplicate.limit(limit);
                } else if (chunk <= this.maxChunk) {
                    this.buffer.rewind();
                    this.buffer.limit(chunk);
                    this.storage.transferBuffer(this.readCmd, this.buffer);
                    this.buffer.position(head);
                    this.buffer.limit(duplicate.remaining() + head);
                    duplicate.put(this.buffer);
                } else {
                    this.pending.clear();
                    int left;
                    if (tail) {
                        left = chunk - this.blockSize;
                    } else {
                        left = chunk;
                    }
                    // Partial first and last blocks go through bounce buffers
                    ByteBuffer headTarget;
                    // headTarget is a view of the caller's first maxChunk - head bytes. The device
                    // writes maxChunk bytes into buffer, and the part after head is copied into
                    // headTarget once the transfer ends.
                    if (head != 0) {
                        this.buffer.clear();
                        headTarget = duplicate.duplicate();
                        final int headEnd = duplicate.position() + this.maxChunk - head;
                        duplicate.position(headEnd);
                        headTarget.limit(headEnd);
                        this.pending.add(this.buffer);
                        left -= this.maxChunk;
                    } else {
                        headTarget = null;
                    }
                    int middle;
                    // Before a partial end, the direct part is rounded down to whole maxChunk
                    // units; the remainder and the last block go into buffer2.
                    if (tail) {
                        middle = (left & this.negMaxChunk);
                    } else {
                        middle = left;
                    }
                    if (middle > 0) {
                        // The caller's own duplicate receives the middle bytes, so its limit is
                        // widened back to limit only after the transfer.
                        duplicate.limit(duplicate.position() + middle);
                        this.pending.add(duplicate);
                        left -= middle;
                    }
                    if (tail) {
                        this.buffer2.rewind();
                        this.buffer2.limit(left + this.blockSize);
                        this.pending.add(this.buffer2);
                    }
                    final MassStorageInterface storage2 = this.storage;
                    final Command command = this.readCmd;
                    final ArrayList<ByteBuffer> list = this.pending;
                    final ByteBuffer[] mBuffers = list.toArray(MassStorageInterface.EMPTY_BUFFERS);
                    for (final ByteBuffer byteBuffer : mBuffers) {
                        byteBuffer.mark();
                    }
                    storage2.transferBuffers(command, mBuffers, 3);
                    if (middle > 0) {
                        duplicate.limit(limit);
                    }
                    if (headTarget != null) {
                        this.buffer.rewind();
                        this.buffer.position(head);
                        headTarget.put(this.buffer);
                        head = 0;
                    }
                    if (tail) {
                        this.buffer2.rewind();
                        // Only the caller's remaining bytes are copied from buffer2, and the rest
                        // of the last block is dropped. With 512-byte blocks, offset 1000 and 2000
                        // bytes, that is 24 head bytes, 1536 direct bytes and 440 from the tail
                        // block.
                        this.buffer2.limit(limit - duplicate.position());
                        duplicate.put(this.buffer2);
                    }
                    this.pending.clear();
                }
                block += (long) (chunk >>> this.shift);
            }
            destination.position(duplicate.position());
            return destination.position() - startPos;
        }
    }
}
