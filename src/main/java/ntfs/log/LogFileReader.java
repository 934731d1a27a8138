/*
 * Reads a wrapping transaction log through a FileChannel. openCursor parses the two restart areas
 * at the file start and keeps the one with the larger int at 0x28. From it, it derives the page
 * size and the masks that split a packed position into offset and sequence, preloads the record
 * pages after both areas into pageCache, and returns a cursor at the position that area holds.
 * advance then moves the cursor page by page and wraps to restartEnd. advance and readPage rely on
 * the fields openCursor sets, and readRecord reads at the channel's current position, so callers
 * set that position first.
 */
package ntfs.log;

import app.io.AbstractSectorFileSystem;

import app.ntfs.NtfsVolume;
import app.ntfs.TagMismatchException;

import app.text.ErrorMessages;

import app.util.ObjectTriple;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public final class LogFileReader {

    private static final int TAG_RSTR = 1381258066; // "RSTR"
    private static final int TAG_RCRD = 1146241874; // "RCRD"
    private static final int SECTOR_SIZE = 512;

    public final boolean useDirect;
    /**
     * Record pages keyed by the boxed long at offset 8 of each page; readPage looks them up by
     * file position.
     */
    public final HashMap pageCache = new HashMap();
    public int recordSize;
    public int clusterBase;
    public int lsnShift;
    public long lsnBase;
    public int lsnMask;
    public int restartEnd;
    public final FileChannel channel;

    public LogFileReader(FileChannel channel, boolean useDirect) {
        this.channel = channel;
        this.useDirect = useDirect;
    }

    /**
     * Copies as many bytes as both buffers allow, leaves src advanced by that count and restores
     * its limit.
     */
    public static void copyBounded(ByteBuffer src, ByteBuffer dst) {
        int oldLimit = src.limit();
        int size = Math.min(src.remaining(), dst.remaining());
        src.limit(src.position() + size);
        dst.put(src);
        src.position(src.limit());
        src.limit(oldLimit);
    }

    public LogCursor openCursor() throws IOException {
        HashMap cache = this.pageCache;
        ByteBuffer buffer = AbstractSectorFileSystem.allocateBuffer(SECTOR_SIZE, useDirect);
        FileChannel _logFile = this.channel;
        _logFile.read(buffer);
        int tag = buffer.getInt(0);
        // A sector that starts with four 0xFF bytes yields no cursor.
        if (tag == -1) return null;
        if (tag != TAG_RSTR) throw new TagMismatchException(TAG_RSTR, tag);
        int restartOffset = buffer.getInt(0x10);
        // The size read from the first sector is the length of each restart area; rewinding lets
        // the next two reads take the areas back to back, at 0 and at restartOffset.
        _logFile.position(0);
        ObjectTriple pages = this.readRestartPages(restartOffset);
        ObjectTriple pages1 = this.readRestartPages(restartOffset);
        int oldSeqNo = 0x28;
        // On a tie the first area is kept.
        if ((((LogPage) pages1.second).buffer.getInt(oldSeqNo)) > (((LogPage) pages.second).buffer.getInt(oldSeqNo)))
            pages = pages1;
        ByteBuffer buffer0 = ((LogPage) pages.first).buffer;
        ByteBuffer buffer1 = ((LogPage) pages.second).buffer;
        if (buffer1.getShort(0xc) == -1) return null;
        this.recordSize = buffer0.getInt(0x14);
        int restartCount;
        // With a power-of-two page size, -recordSize is a mask that rounds a byte offset down to a
        // page start.
        this.clusterBase = -this.recordSize;
        this.lsnBase = buffer1.getLong(0x18) - restartOffset;
        // Example: a value of 44 at 0x10 gives lsnShift 20 and lsnMask 0xFFFFF, so the low 20 bits
        // hold an offset in 8-byte units and the bits above hold the sequence.
        this.lsnMask = (1 << (this.lsnShift = 64 - buffer1.getInt(0x10))) - 1;
        switch (buffer0.getShort(0x1c)) {
            case 1:
                restartCount = 2;
                break;
            case 2:
                restartCount = 0x20;
                break;
            default:
                throw new IOException(ErrorMessages.join(buffer0.getShort(0x1c), buffer0.getShort(0x1c), "Unsupported NTFS version ", "."));
        }
        // Preloading starts just past both restart areas.
        long lsnref = (long) (restartOffset) << 1;
        // preload the record pages that follow the two restart pages, keeping the newest per key
        for (int i = 0; i < restartCount; i++) {
            _logFile.position(lsnref);
            try {
                ByteBuffer record = readRecord(recordSize, TAG_RCRD);
                long io = record.getLong(8);
                ByteBuffer cachedPage = (ByteBuffer) cache.get(io);
                // On a tie the fresh page replaces the cached one.
                if (cachedPage == null || cachedPage.getLong(0x20) <= record.getLong(0x20))
                    cache.put(io, record);
            } catch (IOException ignored) {}
            lsnref = lsnref + recordSize;
        }
        // First byte past the preloaded pages; advance wraps to it. Example: restartOffset 4096,
        // recordSize 4096 and version 1 give 2*4096 + 2*4096 = 16384.
        restartEnd = (restartCount * recordSize) + restartOffset * 2;
        long v = ((LogPage) pages.third).buffer.getLong(8);
        // Example with lsnShift 20 and recordSize 4096: v = 0x300A47 gives 0xA47 << 3 = 0x5238,
        // page index 0x5000, in-page position 0x238 and sequence 3.
        int k = (int) (v & lsnMask);
        lsnref = (k << 3);
        LogCursor cursor = new LogCursor();
        int pageEnd = (int) (lsnref);
        k = clusterBase;
        k &= pageEnd;
        cursor.index = k;
        k = pageEnd - cursor.index;
        ByteBuffer lastBuffer = readPage(cursor.index);
        cursor.page = (lastBuffer);
        // Replaces the start position that readPage set with the cursor's offset inside the page.
        lastBuffer.position(k);
        v >>= lsnShift;
        cursor.sequence = v;
        return cursor;
    }

    public void advance(LogCursor cursor) throws IOException {
        ByteBuffer dataBuffer;
        int value;
        int index = cursor.index;
        // Reaching lsnBase wraps to restartEnd and counts a new sequence.
        if (index == lsnBase) {
            value = restartEnd;
            dataBuffer = readPage(value);
            cursor.index = value;
            cursor.sequence++;
        } else {
            try {
                value = index + recordSize;
                dataBuffer = readPage(value);
                cursor.index += recordSize;
            } catch (TagMismatchException ignored) {
                value = restartEnd;
                dataBuffer = readPage(value);
                cursor.index = value;
                cursor.sequence++;
            }
        }
        cursor.page = dataBuffer;
        // The short at 0x18 gives the page's end offset, which must lie inside the buffer.
        short pageEnd = dataBuffer.getShort(0x18);
        if (pageEnd < 0 || pageEnd > dataBuffer.limit())
            throw new IOException("Invalid log page end " + pageEnd + ".");
        // cut the page at that offset unless the header found there belongs to this page
        if (pageEnd != recordSize) {
            // With fewer than 8 bytes after the end there is nothing to decode, so the page is
            // cut.
            if (pageEnd > dataBuffer.limit() - 8) {
                dataBuffer.limit(pageEnd);
                return;
            }
            long v = dataBuffer.getLong(pageEnd);
            long k = v >> lsnShift;
            // The 8 bytes at pageEnd are decoded as a packed position. Because readPage can return
            // the cached buffer itself, a limit set here stays on that cached object.
            if (k != cursor.sequence || ((int) (v & lsnMask) << 3) != (cursor.index + pageEnd))
                dataBuffer.limit(pageEnd);
        }
    }

    /**
     * Reads size bytes from the current channel position, checks the tag at 0 against kind and
     * applies NtfsVolume.removeFixups. A size that is not positive or exceeds the file length is
     * rejected before any read.
     */
    public ByteBuffer readRecord(int size, int kind) throws IOException {
        if (size <= 0 || size > channel.size())
            throw new IOException("Invalid log record size " + size + ".");
        ByteBuffer buffer = AbstractSectorFileSystem.allocateBuffer(size, useDirect);
        channel.read(buffer);
        buffer.flip();
        int tag = buffer.getInt(0);
        if (tag != kind) throw new TagMismatchException(kind, tag);
        NtfsVolume.removeFixups(buffer);
        return buffer;
    }

    /**
     * Returns either the fresh page at this position or the cached copy, whichever has the larger
     * long at 0x20; the fresh page wins ties. A tag mismatch falls back to the cache and is
     * rethrown only when nothing is cached.
     */
    public ByteBuffer readPage(long lastPosition) throws IOException {
        HashMap record0Source = this.pageCache;
        ByteBuffer lastBuffer = (ByteBuffer) record0Source.get(lastPosition);
        try {
            this.channel.position(lastPosition);
            ByteBuffer result = readRecord(recordSize, TAG_RCRD);
            if (lastBuffer == null || (lastBuffer.getLong(0x20) <= result.getLong(0x20)))
                lastBuffer = result;
        } catch (TagMismatchException e) {
            if (lastBuffer == null) throw e;
        }
        // Start position given to callers. Example: recordSize 4096 gives (4096/512 + 1) * 2 = 18;
        // that is passed to NtfsVolume.alignEight and then 40 is added.
        int seqCmod = recordSize;
        seqCmod /= SECTOR_SIZE;
        seqCmod = (short) (seqCmod + 1);
        seqCmod *= 2;
        int l = seqCmod;
        int i = NtfsVolume.alignEight(l);
        i += 40;
        lastBuffer.position(i);
        return lastBuffer;
    }

    /**
     * Splits one restart area into three slices. The first spans the length in the short at 4. The
     * second starts at the offset in that slice's 0x18 and spans the length at 0x16 there. The
     * third is the 160 bytes after the second.
     */
    public ObjectTriple readRestartPages(int size) throws IOException {
        ByteBuffer record = readRecord(size, TAG_RSTR);
        short size0 = record.getShort(4);
        record.limit(record.position() + size0);
        ByteBuffer s = record.slice();
        // Each slice is set little-endian because ByteBuffer.slice starts big-endian.
        ByteOrder e1 = ByteOrder.LITTLE_ENDIAN;
        s.order(e1);
        // Clearing makes the offset read next count from the record start.
        record.clear();
        LogPage page4 = new LogPage(s, 4, false);
        ByteBuffer s1 = page4.buffer;
        short b3org = s1.getShort(0x18);
        record.position(b3org);
        short b2len = record.getShort(record.position() + 0x16);
        record.limit(record.position() + b2len);
        s = record.slice();
        s.order(e1);
        LogPage page3 = new LogPage(s, 3, false);
        // move past the slice just taken
        record.position(record.limit());
        record.limit(record.capacity());
        record.limit(record.position() + 160);
        s = record.slice();
        s.order(e1);
        LogPage page2 = new LogPage(s, 2, false);
        // move past the slice just taken
        record.position(record.limit());
        record.limit(record.capacity());
        return new ObjectTriple(page4, page3, page2, 10);
    }
}
