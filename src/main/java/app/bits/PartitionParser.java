package app.bits;

import app.ntfs.UsbDriver;
import app.storage.FileSystemType;
import app.usb.command.LunChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Reads the partition table of a logical unit: a GUID partition table, an MBR with its extended
 * partitions, or a file system that fills the whole unit. Each partition's file system is
 * recognised from its first bytes.
 */
public final class PartitionParser {
    private PartitionParser() {
    }

    public static LunDescriptor[] parse(LunChannel channel, short blockSize) throws IOException {
        final int sectorSize = blockSize & 0xFFFF;
        ByteBuffer start = read(channel, 0, FileSystemTypes.SNIFF_LENGTH);
        long unitSectors = channel.capacity / sectorSize;
        ArrayList<LunDescriptor> list = new ArrayList<>();
        FileSystemType whole = FileSystemTypes.sniff(start);
        // A boot sector of its own (superfloppy) wins over the table fields it overlaps.
        if (whole != FileSystemType.UNKNOWN) {
            list.add(new LunDescriptor("", whole, 0, unitSectors, sectorSize, whole));
            return list.toArray(new LunDescriptor[0]);
        }
        if (start.limit() < 512 || (start.getShort(510) & 0xFFFF) != 0xAA55) {
            throw new PartitionException("No partition table");
        }
        boolean gpt = false;
        for (int i = 0; i < 4; i++) {
            if ((start.get(446 + i * 16 + 4) & 0xFF) == 0xEE) {
                gpt = true;
            }
        }
        if (gpt) {
            parseGpt(channel, sectorSize, list);
        } else {
            parseMbr(channel, sectorSize, start, 0, 0, list);
        }
        return list.toArray(new LunDescriptor[0]);
    }

    /**
     * The four entries of an MBR or extended boot record at sector {@code base}; extended
     * entries are followed, their starts counting from {@code extendedStart}.
     */
    private static void parseMbr(LunChannel channel, int sectorSize, ByteBuffer record, long base,
                                 long extendedStart, ArrayList<LunDescriptor> list) throws IOException {
        for (int i = 0; i < 4; i++) {
            int entry = 446 + i * 16;
            int type = record.get(entry + 4) & 0xFF;
            long first = record.getInt(entry + 8) & 0xFFFFFFFFL;
            long count = record.getInt(entry + 12) & 0xFFFFFFFFL;
            if (type == 0 || count == 0) {
                continue;
            }
            if (type == 0x05 || type == 0x0F || type == 0x85) {
                // The next record of the chain; the first one sets where the chain's starts count
                // from.
                long chainBase = extendedStart == 0 ? first : extendedStart;
                long next = (extendedStart == 0 ? 0 : extendedStart) + first;
                if (next <= base || list.size() > 128) {
                    continue;
                }
                ByteBuffer ebr = read(channel, next * sectorSize, 512);
                if (ebr.limit() == 512 && (ebr.getShort(510) & 0xFFFF) == 0xAA55) {
                    parseMbr(channel, sectorSize, ebr, next, chainBase, list);
                }
                continue;
            }
            long offset = base + first;
            list.add(new LunDescriptor("Partition " + (list.size() + 1), type, offset, count,
                    sectorSize, sniff(channel, offset * sectorSize)));
        }
    }

    private static void parseGpt(LunChannel channel, int sectorSize, ArrayList<LunDescriptor> list)
            throws IOException {
        ByteBuffer header = read(channel, sectorSize, 92);
        if (header.limit() < 92 || header.getLong(0) != 0x5452415020494645L) { // "EFI PART"
            throw new PartitionException("Bad GPT header");
        }
        long entriesLba = header.getLong(72);
        int count = header.getInt(80);
        int entrySize = header.getInt(84);
        if (count <= 0 || count > 1024 || entrySize < 128 || entrySize > 4096) {
            throw new PartitionException("Bad GPT entries: " + count + "x" + entrySize);
        }
        ByteBuffer entries = read(channel, entriesLba * sectorSize, count * entrySize);
        for (int i = 0; i < count && (i + 1) * entrySize <= entries.limit(); i++) {
            int entry = i * entrySize;
            // The first three GUID fields are little-endian, the last eight bytes big-endian.
            long high = entries.getInt(entry) & 0xFFFFFFFFL;
            long mid = entries.getShort(entry + 4) & 0xFFFF;
            long low = entries.getShort(entry + 6) & 0xFFFF;
            long msb = high << 32 | mid << 16 | low;
            long lsb = entries.duplicate().order(ByteOrder.BIG_ENDIAN).getLong(entry + 8);
            if (msb == 0 && lsb == 0) {
                continue;
            }
            long first = entries.getLong(entry + 32);
            long last = entries.getLong(entry + 40);
            char[] name = new char[36];
            int length = 0;
            while (length < 36 && entries.getChar(entry + 56 + length * 2) != 0) {
                name[length] = entries.getChar(entry + 56 + length * 2);
                length++;
            }
            String label = length > 0 ? new String(name, 0, length) : "Partition " + (i + 1);
            list.add(new LunDescriptor(label, new UUID(msb, lsb), first, last - first + 1,
                    sectorSize, sniff(channel, first * sectorSize)));
        }
    }

    private static FileSystemType sniff(LunChannel channel, long position) throws IOException {
        return FileSystemTypes.sniff(read(channel, position, FileSystemTypes.SNIFF_LENGTH));
    }

    /**
     * Reads up to length bytes at position; the buffer's limit is the count read.
     */
    private static ByteBuffer read(LunChannel channel, long position, int length) throws IOException {
        ByteBuffer buffer = UsbDriver.allocateBuffer(length, channel.storage.useDirectBuffers());
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int read = channel.read(buffer, position);
        buffer.flip();
        if (read < 0) {
            buffer.limit(0);
        }
        return buffer;
    }
}
