/*
 * Writes small disk images to temporary files, attaches each as a USB drive and runs
 * PartitionParser.parse on it with 512-byte sectors through the parse helper. Each test lays out
 * the on-disk structures by hand at absolute byte offsets, then checks the descriptors that come
 * back: MBR entries by type byte, GPT entries by type GUID and name, and the file system at each
 * partition's start. The @After hook runs after every test, pass or fail, so no attached image is
 * left behind for the next one.
 */
package app.bits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import app.device.ShadowMassStorageConnection;
import app.device.ShadowUsbPermission;
import app.device.UsbDrives;
import app.storage.FileSystemType;
import app.usb.command.ImageStorage;
import app.usb.command.LunChannel;

/**
 * Partition tables read from a drive (behind the tamper check, through ImageStorage): an MBR with
 * two partitions, a GPT, and a disk without a table; each partition's file system is recognised
 * from its boot sector or superblock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMassStorageConnection.class, ShadowUsbPermission.class})
public class PartitionParserTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unplug() throws Exception {
        UsbDrives.detachAll(context);
    }

    // Every test goes through here, so a PartitionException thrown by parse reaches the test
    // unchanged.
    private LunDescriptor[] parse(File image) throws Exception {
        ImageStorage storage = ImageStorage.preOpen(context, UsbDrives.attach(context, image, false));
        LunChannel channel = new LunChannel(storage, storage.createDevice((byte) 0));
        return PartitionParser.parse(channel, (short) 512);
    }

    // All puts in these tests are absolute, so the position stays 0 and put() writes the whole
    // 512-byte array; little-endian matches the MBR, GPT and FAT field layout.
    private static ByteBuffer sector() {
        return ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
    }

    // The sector number times 512 gives the byte offset, e.g. sector 2048 lands at byte 1048576.
    private static void put(RandomAccessFile file, long sector, ByteBuffer data) throws Exception {
        file.seek(sector * 512);
        file.write(data.array());
    }

    /** A FAT32 boot sector of 70000 sectors: 68768 clusters of one sector. */
    private static ByteBuffer fat32() {
        ByteBuffer b = sector();
        // Sets the boot-sector fields at offsets 3 (OEM name), 11 (bytes per sector), 13 (sectors
        // per cluster), 14 (reserved sectors), 16 (FAT count), 32 (total sectors) and 36 (sectors
        // per FAT); the data area is 70000 - 32 - 2 × 600 = 68768 sectors.
        b.put(3, "MSWIN4.1".getBytes(StandardCharsets.US_ASCII)).putShort(11, (short) 512).put(13, (byte) 1)
                .putShort(14, (short) 32).put(16, (byte) 2).putInt(32, 70000).putInt(36, 600)
                .putShort(510, (short) 0xAA55);
        return b;
    }

    private static ByteBuffer oem(String name) {
        ByteBuffer b = sector();
        b.put(3, name.getBytes(StandardCharsets.US_ASCII)).putShort(510, (short) 0xAA55);
        return b;
    }

    @Test
    public void mbrWithTwoPartitions() throws Exception {
        File image = File.createTempFile("mbr", ".img");
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            // 80 MiB is 163840 sectors, enough for the second partition, which ends at sector
            // 72048 + 80000 = 152048.
            file.setLength(80L << 20);
            ByteBuffer mbr = sector();
            // MBR entries are 16 bytes each from offset 446, with the type byte at +4, the first
            // sector at +8 and the sector count at +12; the first partition covers sectors 2048 to
            // 72047, so the second starts right after it.
            mbr.put(446 + 4, (byte) 0x0C).putInt(446 + 8, 2048).putInt(446 + 12, 70000);
            mbr.put(462 + 4, (byte) 0x07).putInt(462 + 8, 72048).putInt(462 + 12, 80000);
            mbr.putShort(510, (short) 0xAA55);
            put(file, 0, mbr);
            put(file, 2048, fat32());
            put(file, 72048, oem("NTFS    "));
        }
        LunDescriptor[] parts = parse(image);
        assertEquals(2, parts.length);
        assertEquals(0x0C, parts[0].getType());
        assertEquals(2048, parts[0].getOffset());
        assertEquals(70000, parts[0].getSectorCount());
        assertEquals(FileSystemType.FAT32, parts[0].getFileSystemType());
        assertEquals(0x07, parts[1].getType());
        assertEquals(72048, parts[1].getOffset());
        assertEquals(FileSystemType.NTFS, parts[1].getFileSystemType());
        assertEquals(512, parts[1].getSectorSize());
    }

    @Test
    public void gptWithTwoPartitions() throws Exception {
        UUID basicData = UUID.fromString("ebd0a0a2-b9e5-4433-87c0-68b6b72699c7");
        UUID linux = UUID.fromString("0fc63daf-8483-4772-8e79-3d69d8477de4");
        File image = File.createTempFile("gpt", ".img");
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            file.setLength(8L << 20);
            ByteBuffer mbr = sector();
            // One protective entry of type 0xEE covers sectors 1 to 16383, the rest of the 8 MiB
            // image.
            mbr.put(446 + 4, (byte) 0xEE).putInt(446 + 8, 1).putInt(446 + 12, 16383);
            put(file, 0, mbr.putShort(510, (short) 0xAA55));
            ByteBuffer header = sector();
            // GPT header at sector 1: the signature at offset 0, the entry array's first sector
            // (2) at 72, and the entry count and entry size, both 128, at 80 and 84.
            header.putLong(0, 0x5452415020494645L).putLong(72, 2).putInt(80, 128).putInt(84, 128);
            put(file, 1, header);
            ByteBuffer entries = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
            entry(entries, 0, basicData, 2048, 4095, "DATA");
            entry(entries, 128, linux, 4096, 8191, "");
            put(file, 2, entries);
            put(file, 2048, oem("EXFAT   "));
            ByteBuffer superblock = sector();
            superblock.putShort(56, (short) 0xEF53);
            // An ext superblock starts 1024 bytes into the partition, two 512-byte sectors in,
            // with its magic at offset 56.
            put(file, 4096 + 2, superblock);
        }
        LunDescriptor[] parts = parse(image);
        assertEquals(2, parts.length);
        assertEquals("DATA", parts[0].getName());
        assertEquals(basicData, parts[0].getType());
        assertEquals(2048, parts[0].getOffset());
        // The last sector, 4095, is inclusive, so the count is 4095 - 2048 + 1 = 2048.
        assertEquals(2048, parts[0].getSectorCount());
        assertEquals(FileSystemType.EXFAT, parts[0].getFileSystemType());
        assertEquals(linux, parts[1].getType());
        assertEquals(4096, parts[1].getOffset());
        assertEquals(FileSystemType.EXTX, parts[1].getFileSystemType());
    }

    // Writes one 128-byte GPT entry: the GUID's first three fields little-endian, its last eight
    // bytes in big-endian order, the first and last sector at +32 and +40, and the UTF-16LE name
    // from +56.
    private static void entry(ByteBuffer b, int at, UUID type, long first, long last, String name) {
        b.putInt(at, (int) (type.getMostSignificantBits() >>> 32))
                .putShort(at + 4, (short) (type.getMostSignificantBits() >>> 16))
                .putShort(at + 6, (short) type.getMostSignificantBits());
        // A duplicate shares the bytes but has its own byte order, so b stays little-endian for
        // the putLong calls after it.
        b.duplicate().order(ByteOrder.BIG_ENDIAN).putLong(at + 8, type.getLeastSignificantBits());
        b.putLong(at + 32, first).putLong(at + 40, last);
        for (int i = 0; i < name.length(); i++) {
            b.putChar(at + 56 + 2 * i, name.charAt(i));
        }
    }

    @Test
    public void aDiskWithoutTableIsRefused() throws Exception {
        File image = File.createTempFile("blank", ".img");
        try (RandomAccessFile file = new RandomAccessFile(image, "rw")) {
            file.setLength(1 << 20);
        }
        // fail() throws an AssertionError, which this catch doesn't take, so the test fails if
        // parse returns; only a PartitionException passes. The 1 MiB image is all zeros, so sector
        // 0 has no boot signature.
        try {
            parse(image);
            fail("blank disk parsed");
        } catch (PartitionException expected) {
        }
    }
}
