package app.bits;

import app.storage.FileSystemType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The file systems a USB partition can be mounted with, and recognising one from the first
 * bytes of a partition.
 */
public final class FileSystemTypes {
    public static final Set<FileSystemType> SUPPORTED = Collections.unmodifiableSet(EnumSet.of(
            FileSystemType.FAT16, FileSystemType.FAT32, FileSystemType.EXFAT, FileSystemType.NTFS,
            FileSystemType.EXTX));

    /**
     * Bytes needed by sniff: the boot sector and the ext superblock at 1024.
     */
    public static final int SNIFF_LENGTH = 2048;

    private FileSystemTypes() {
    }

    /**
     * Finds the file system from the first {@link #SNIFF_LENGTH} bytes of a partition (fewer
     * bytes only allow the boot-sector checks).
     */
    public static FileSystemType sniff(ByteBuffer start) {
        ByteBuffer b = start.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        b.position(0);
        int length = b.limit();
        if (length >= 1082 && (b.getShort(1080) & 0xFFFF) == 0xEF53) {
            return FileSystemType.EXTX;
        }
        if (length < 512) {
            return FileSystemType.UNKNOWN;
        }
        String oem = ascii(b, 3, 8);
        if (oem.equals("EXFAT   ")) {
            return FileSystemType.EXFAT;
        }
        if (oem.equals("NTFS    ")) {
            return FileSystemType.NTFS;
        }
        if ((b.getShort(510) & 0xFFFF) != 0xAA55) {
            return FileSystemType.UNKNOWN;
        }
        // FAT: a plausible BIOS parameter block, then the cluster count decides the width.
        int bytesPerSector = b.getShort(11) & 0xFFFF;
        int sectorsPerCluster = b.get(13) & 0xFF;
        int reserved = b.getShort(14) & 0xFFFF;
        int fats = b.get(16) & 0xFF;
        if (bytesPerSector < 512 || bytesPerSector > 4096 || Integer.bitCount(bytesPerSector) != 1
                || sectorsPerCluster == 0 || Integer.bitCount(sectorsPerCluster) != 1
                || reserved == 0 || fats == 0) {
            return FileSystemType.UNKNOWN;
        }
        int rootEntries = b.getShort(17) & 0xFFFF;
        long totalSectors = b.getShort(19) & 0xFFFF;
        if (totalSectors == 0) {
            totalSectors = b.getInt(32) & 0xFFFFFFFFL;
        }
        long fatSize = b.getShort(22) & 0xFFFF;
        if (fatSize == 0) {
            fatSize = b.getInt(36) & 0xFFFFFFFFL;
        }
        long rootSectors = (rootEntries * 32L + bytesPerSector - 1) / bytesPerSector;
        long dataSectors = totalSectors - (reserved + fats * fatSize + rootSectors);
        if (dataSectors <= 0) {
            return FileSystemType.UNKNOWN;
        }
        long clusters = dataSectors / sectorsPerCluster;
        if (clusters < 4085) {
            return FileSystemType.FAT12;
        }
        return clusters < 65525 ? FileSystemType.FAT16 : FileSystemType.FAT32;
    }

    private static String ascii(ByteBuffer b, int offset, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = b.get(offset + i);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
