package app.volumes;

import app.storage.FileSystemType;

import java.io.File;

/**
 * A volume mounted at a path of this device: its source, its mount path and its file system type
 * as the mount table names it ("*LOCAL*" for the phone's own storage, "fuse", "vfat"...).
 */
public abstract class BaseVolume {
    public final String device;
    public final String path;
    public final String type;

    public BaseVolume(String device, String path, String type) {
        this.device = device;
        this.path = path;
        this.type = type;
    }

    public BaseVolume(BaseVolume volume) {
        this(volume.device, volume.path, volume.type);
    }

    public final File getRoot() {
        return new File(path);
    }

    public FileSystemType getType() {
        switch (type) {
            case "*LOCAL*":
                return FileSystemType.LOCAL;
            case "fuse":
            case "sdcardfs":
                return FileSystemType.FUSE;
            case "vfat":
                return FileSystemType.FAT32;
            case "exfat":
                return FileSystemType.EXFAT;
            case "ntfs":
            case "ntfs3":
                return FileSystemType.NTFS;
            case "ext2":
            case "ext3":
            case "ext4":
                return FileSystemType.EXTX;
            default:
                return FileSystemType.UNKNOWN;
        }
    }

    /**
     * A path volume is browsed through LocalFile, which opens read-only channels only.
     */
    public boolean isWriteProtected() {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BaseVolume && path.equals(((BaseVolume) obj).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
