/*
 * Lists the file system kinds a storage location may report.
 */
package app.storage;

public enum FileSystemType {
    UNKNOWN,
    FAT12,
    FAT16,
    FAT32,
    EXFAT,
    NTFS,
    EXTX,
    LOCAL,
    MACFS,
    FUSE,
    MTP,
    SAF
}
