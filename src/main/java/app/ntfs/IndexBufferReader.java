/*
 * Reads index records in order from an index channel through one reusable window, returning an
 * IndexBuffer for each record whose bitmap bit is set and null once past the last set bit. Each
 * call takes the next record from the window and refills the window from the channel once it is
 * used up. close releases the channel and can be called more than once.
 */
package app.ntfs;

import app.io.AbstractSectorFileSystem;
import lombok.SneakyThrows;
import app.usb.command.LunChannel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.BitSet;
import java.util.concurrent.Callable;

public final class IndexBufferReader implements Callable<IndexBuffer>, AutoCloseable {
    public final BitSet  usedBitmap;
    public final int     recordSize;
    public final int     recordCount;
    public final ByteBuffer window;
    public final NtfsRecords codec;

    public int           index;
    public int           readOffset;
    public FileChannel  channel;

    @SneakyThrows
    public IndexBufferReader(IndexTreeManager tree, NtfsVolume vol) {
        usedBitmap       = tree.loadBitmap();
        codec     = ((IndexRoot) tree.indexRoot).getCollation();

        channel    = tree.openChannel(vol);
        recordSize    = vol.indexRecordSize;
        LunChannel lun  = vol.device;
        int        size = AbstractSectorFileSystem
                              .computeOptimalSize(lun.maxIo, channel.size(),
                                                  recordSize);
        window = AbstractSectorFileSystem.allocateBuffer(size, lun.storage.useDirectBuffers());
        // Starting at full position while readOffset is 0 makes the first call refill the window.
        window.position(window.capacity());

        // Highest set bit plus one; an empty bitmap gives -1 + 1 = 0, so call returns null at
        // once.
        recordCount = usedBitmap.previousSetBit(usedBitmap.length()) + 1;
    }

    @Override
    @SneakyThrows
    public final IndexBuffer call() {
        if (index >= recordCount) return null;

        int offset = window.position();
        if (offset >= readOffset) {
            // Reads no more than the bytes of the remaining records; e.g. 3 records of 4096 bytes
            // left cap the limit at 12288.
            window.clear().limit(Math.min(window.capacity(),
                                          (recordCount - index) * recordSize));
            channel.read(window);
            readOffset = window.position();
            offset     = 0;
            window.position(offset);
        }

        // Skip empty record
        if (! usedBitmap.get(index)) {
            // Recursing adds one stack frame for each consecutive unused record.
            index++;
            window.limit(readOffset).position(offset + recordSize);
            return call();
        }

        window.limit(offset + recordSize);
        // The slice shares the window's memory, so a returned record's bytes are overwritten by a
        // later refill; finish with it or copy it before reading on.
        ByteBuffer record = window.slice();
        record.order(ByteOrder.LITTLE_ENDIAN);
        window.position(offset + recordSize);

        index++;
        return new IndexBuffer(codec, record);
    }

    @Override
    @SneakyThrows
    public final void close() {
        if (channel == null) return;

        channel.close();
        channel = null;
    }
}
