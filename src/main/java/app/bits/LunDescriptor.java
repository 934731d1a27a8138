package app.bits;

import app.storage.FileSystemType;

/**
 * One partition of a logical unit (or the whole unit when it holds a file system without a
 * table): where it starts, how long it is, the type its table gives and the file system found in
 * it.
 */
public final class LunDescriptor {
    public final String name;
    public final Object type;
    public final long offset;
    public final long sectorCount;
    public final int sectorSize;
    public final FileSystemType fileSystemType;

    public LunDescriptor(String name, Object type, long offset, long sectorCount, int sectorSize,
                         FileSystemType fileSystemType) {
        this.name = name;
        this.type = type;
        this.offset = offset;
        this.sectorCount = sectorCount;
        this.sectorSize = sectorSize;
        this.fileSystemType = fileSystemType;
    }

    public String getName() {
        return name;
    }

    /**
     * The MBR type byte (an Integer), the GPT type GUID (a UUID), or without a table the file
     * system itself.
     */
    public Object getType() {
        return type;
    }

    /**
     * The first sector of the partition on the unit.
     */
    public long getOffset() {
        return offset;
    }

    public long getSectorCount() {
        return sectorCount;
    }

    public int getSectorSize() {
        return sectorSize;
    }

    public FileSystemType getFileSystemType() {
        return fileSystemType;
    }

    @Override
    public String toString() {
        return name + " " + type + " " + offset + "+" + sectorCount + " " + fileSystemType;
    }
}
