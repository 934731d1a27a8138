/*
 * Reads an ext2/3/4 volume from a LUN channel, and nothing is ever written. The block size, group
 * layout, inode size and group descriptors are set only by mount, so it must run before any other
 * call. readInode finds an inode through its group's bitmap and inode table and keeps recent ones
 * in a 64-entry cache. readChildren parses directory records into InodeFile nodes. openChannel
 * turns an inode's block pointers or extents into a run list, served through CachedFile.
 */
package fs.ext;

import app.bits.BitSegment;
import app.bits.RunList;
import app.bits.FileNode;
import app.bits.RunExtent;
import app.bits.SegmentedBitSet;
import app.io.AbstractSectorFileSystem;
import app.io.ChannelOutput;
import app.media.BufferedChannelReader;
import app.media.FileBufferReader;
import app.storage.FileSystemType;
import app.storage.VirtualFile;
import app.usb.command.LunChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

import app.logging.Log2;

import shared.HotSpot;

import app.text.ErrorMessages;

public final class ExtFileSystem extends AbstractSectorFileSystem {
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * One entry per group, in on-disk descriptor order, filled by mount.
     */
    public BlockGroup[] blockGroups;
    public int blockCount;
    public long blockSizeBytes;
    public int blocksPerGroup;
    /**
     * Stays 32 unless the superblock's 64-bit feature is set; then it takes the byte at offset
     * 254, which must be at least 64.
     */
    public int descriptorSize = 32;
    public int inodeCount;
    public int inodesPerBlock;
    public int firstDataBlock;
    public int featureRoCompat;
    /**
     * Keyed by inode number and bounded to 64 entries by LruCache. The synchronized wrapper guards
     * single calls only, not a get followed by a put.
     */
    public final Map<Integer, Inode> inodeCache = Collections.synchronizedMap(new LruCache());
    public int inodesPerGroup;
    public short inodeSize;
    public VirtualFile rootDirectory;

    public ExtFileSystem(int sectorSize, long volumeOffset, LunChannel lunChannel) {
        super(sectorSize, volumeOffset, lunChannel);
    }

    /**
     * Every on-disk integer in ext is little-endian, so each buffer read here uses this order.
     */
    public static ByteBuffer allocateLittleEndian(int size) {
        ByteBuffer byteBufferAllocate = ByteBuffer.allocate(size);
        byteBufferAllocate.order(ByteOrder.LITTLE_ENDIAN);
        return byteBufferAllocate;
    }

    /**
     * Builds the run list once per inode and stores it back in blockData, so later opens reuse it.
     * The channel's length is the inode size.
     */
    public ChannelOutput readBlockMap(Inode inode) {
        RunList clusterMapExtentReader;
        // Block numbers count from the start of the volume, also when firstDataBlock is 1 (1 KiB
        // blocks, where block 0 holds the boot block and block 1 the superblock).
        long start = volumeOffset;
        // A null inode gives an empty run list and length 0.
        if (inode == null) {
            clusterMapExtentReader = new RunList(RunExtent.EMPTY);
        } else if (inode.blockData instanceof RunList) {
            clusterMapExtentReader = (RunList) inode.blockData;
        } else {
            // Until resolved, blockData is the raw block-pointer area of the inode, rewound here
            // before parsing.
            ByteBuffer byteBuffer = (ByteBuffer) inode.blockData;
            byteBuffer.clear();
            long size = inode.size;
            // Rounds up to whole blocks: size 5000 with 4096-byte blocks gives (4096 + 5000 - 1) /
            // 4096 = 2.
            int remaining = (int) (((((long) bytesPerCluster) + size) - 1) / ((long) bytesPerCluster));
            // An empty file gets an empty run list.
            if (remaining == 0) {
                inode.blockData = new RunList(new RunExtent[0]);
            } else if ((inode.flags & 524288) == 524288) {
                RunList extents = new RunList(new RunExtent[0]);
                Inode.readExtents(extents, byteBuffer, remaining, this);
                inode.blockData = extents;
            } else {
                RunList blockRuns = new RunList(new RunExtent[0]);
                ByteBuffer source = byteBuffer;
                // previous starts at 0 and runStart 0 means no run is open yet.
                int previous = 0;
                long runStart = 0;
                HotSpot indirectChain = null;
                // the first 48 bytes hold the direct block numbers
                byteBuffer.limit(48);
                while (remaining > 0) {
                    // When the direct pointers run out, the limit is lifted so the HotSpot can see
                    // the indirect pointers. From then on source is a fresh one-block buffer that
                    // the head IndirectBlockReader refills.
                    if (!source.hasRemaining()) {
                        if (indirectChain == null) {
                            source = byteBuffer;
                            source.limit(byteBuffer.capacity());
                            indirectChain = new HotSpot(this, byteBuffer);
                            source = allocateLittleEndian(bytesPerCluster);
                        }
                        ArrayList readers = (ArrayList) indirectChain.items;
                        // A reader is dropped from the list once it reports nothing more, so the
                        // next one (a deeper level) takes over.
                        if (!((IndirectBlockReader) readers.get(0)).readInto(source)) {
                            readers.remove(0);
                        }
                    } else {
                        int block = source.getInt();
                        // Contiguous blocks extend the open run. Any gap closes it, with length
                        // previous - runStart + 1, and a new run starts at block, read as
                        // unsigned.
                        if (block != previous + 1) {
                            if (runStart != 0) {
                                // Example: blocks 100, 101, 102, 200 add (3 blocks from 100) here,
                                // and the final call below adds (1 block from 200).
                                blockRuns.addRun((int) ((((long) previous) & 4294967295L) - runStart) + 1, runStart);
                            }
                            runStart = ((long) block) & 4294967295L;
                        }
                        remaining--;
                        previous = block;
                    }
                }
                // Closes the last open run after the loop.
                blockRuns.addRun((int) ((((long) previous) & 4294967295L) - runStart) + 1, runStart);
                inode.blockData = blockRuns;
                clusterMapExtentReader = blockRuns;
            }
            clusterMapExtentReader = (RunList) inode.blockData;
        }
        long length = inode == null ? 0L : inode.size;
        return new ChannelOutput(new CachedFile(this, start, clusterMapExtentReader, length), 1);
    }

    /**
     * Returns null, after a warning, when inodeId is below 1 or past the last group. Numbering
     * starts at 1, so with 8192 inodes per group, inode 8193 falls in group 1.
     */
    public Inode readInode(int inodeId) {
        if (inodeId < 1 || (inodeId - 1) / inodesPerGroup >= blockGroups.length) {
            Log2.log(Level.WARNING, "ExtXFileSystem", "Inode out of range: " + inodeId);
            return null;
        }
        int groupIndex = (inodeId - 1) / inodesPerGroup;
        BlockGroup blockGroup = blockGroups[groupIndex];
        // the group's inode bitmap is loaded on first use
        synchronized ((SegmentedBitSet) blockGroup.task) {
            if (((SegmentedBitSet) blockGroup.task).segments.isEmpty()) {
                // One bit per inode, read from the block held in lastTimestamp. It is loaded at
                // most once per group while the lock on the bit set is held.
                ByteBuffer bitmap = ByteBuffer.allocate(((ExtFileSystem) blockGroup.owner).inodesPerGroup / 8);
                bitmap.order(ByteOrder.LITTLE_ENDIAN);
                ((ExtFileSystem) blockGroup.owner).readFully(bitmap, blockGroup.lastTimestamp);
                ((SegmentedBitSet) blockGroup.task).appendFrom(bitmap);
            }
        }
        // On a miss, the whole inode-table block holding the inode is parsed and cached.
        Inode inode = ((ExtFileSystem) blockGroup.owner).inodeCache.get(inodeId);
        if (inode == null) {
            String[] messages = new String[1];
            ExtFileSystem fileSystem = (ExtFileSystem) blockGroup.owner;
            int groupInodes = fileSystem.inodesPerGroup;
            // Example with 8192 inodes per group and 16 per block, for inode 8210 in group 1:
            // groupFirstIndex 8193, blockIndex (8210 - 8193) / 16 = 1, firstBlockIndex 16, count
            // min(16, 8192 - 16) = 16.
            int groupFirstIndex = groupIndex * groupInodes + 1;
            int perBlock = fileSystem.inodesPerBlock;
            int blockIndex = (inodeId - groupFirstIndex) / perBlock;
            int firstBlockIndex = blockIndex * perBlock;
            int count = Math.min(perBlock, groupInodes - firstBlockIndex);
            Level level = Level.WARNING;
            messages[0] = "Read inodeBlock: " + blockGroup.startTime + ": " + blockIndex;
            Log2.log(level, "ExtXFileSystem", messages);
            ExtFileSystem owner = (ExtFileSystem) blockGroup.owner;
            // startTime holds the group's inode table block, and blockIndex steps into it.
            long block = blockGroup.startTime + blockIndex;
            ByteBuffer buffer = allocateLittleEndian(owner.inodeSize * count);
            owner.readFully(buffer, block);
            for (int k = 0; k < count; k++) {
                int id = groupFirstIndex + firstBlockIndex + k;
                SegmentedBitSet used = (SegmentedBitSet) blockGroup.task;
                int bit = firstBlockIndex + k;
                // only inodes marked in the bitmap, plus the requested one, are parsed
                if (((BitSegment) used.segments.get(used.findSegmentIndex(bit))).get(bit) || id == inodeId) {
                    // Limits and positions the buffer to one inode record, so each Inode reads
                    // only its own inodeSize bytes.
                    buffer.limit((k + 1) * owner.inodeSize);
                    buffer.position(owner.inodeSize * k);
                    Inode entry = new Inode(id, buffer);
                    owner.inodeCache.put(id, entry);
                    if (entry.id == inodeId) {
                        inode = entry;
                    }
                }
            }
            // Stays null when the entry for inodeId was never built; a warning with the computed
            // layout is logged.
            if (inode == null) {
                Log2.log(Level.WARNING, "ExtXFileSystem", "Failed to resolve inodeId: " + inodeId + " blockGroupId: " + groupIndex + " groupFirstIndex: " + groupFirstIndex + " firstBlockIndex: " + firstBlockIndex + " inodes: " + count);
            }
        }
        return inode;
    }

    /**
     * Reads whole blocks: buffer is filled from volumeOffset + block * blockSizeBytes, and returns
     * flipped, ready to read. A short read raises IOException, rethrown undeclared through
     * sneakyThrow.
     */
    public ByteBuffer readFully(ByteBuffer buffer, long block) {
        try {
            buffer.clear();
            device.read(buffer, volumeOffset + (blockSizeBytes * block));
            if (buffer.hasRemaining()) {
                throw new IOException("Failed to read fully: " + block);
            }
            buffer.flip();
            return buffer;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public FileNode createChild(FileNode parentFile, String name) {
        // The child starts without an inode, so it reports as absent and not a directory.
        return new InodeFile(this, parentFile, null, name);
    }

    @Override
    public long getFreeSpace() {
        // No free or total space is computed; both report 0.
        return 0L;
    }

    @Override
    public VirtualFile getRootDirectory() {
        if (rootDirectory == null) {
            // Inode 2 is the ext root directory. It is built on first call and then reused.
            rootDirectory = new InodeDirectory(this, null, readInode(2), "/");
        }
        return rootDirectory;
    }

    @Override
    public long getTotalSpace() {
        return 0L;
    }

    @Override
    public FileSystemType getType() {
        return FileSystemType.EXTX;
    }

    @Override
    public boolean isCaseSensitive() {
        return true;
    }

    @Override
    public boolean isWriteProtected() {
        // Always true, as no write path exists here.
        return true;
    }

    @Override
    public FileChannel openChannel(FileNode file, int mode) {
        super.openChannel(file, mode);
        InodeFile inodeFile = (InodeFile) file;
        Inode inode = inodeFile.inode;
        // The mask matches the symbolic-link type bits, and then the link's target inode is opened
        // instead.
        return readBlockMap((inode.mode & -24576) == -24576 ? inode.resolveLink(inodeFile, this) : inode);
    }

    @Override
    public FileNode[] readChildren(FileNode directory) {
        // Parses ext directory records from the directory's data, one block buffer at a time. Each
        // record is a 4-byte inode number, a 2-byte record length, a 1-byte name length, a 1-byte
        // file type and the name.
        BufferedChannelReader reader = new FileBufferReader(directory, bytesPerCluster);
        reader.seek(0L);
        ByteOrder order = ByteOrder.LITTLE_ENDIAN;
        ByteBuffer entries = reader.buffer;
        entries.order(order);
        ArrayList list = new ArrayList<>();
        // Stops when fewer than 8 bytes, one fixed header, remain.
        while (reader.ensureAvailable(8)) {
            int inodeId = entries.getInt();
            int recordLength = entries.getShort() & 0xffff;
            // An unused entry (inode 0, such as a block's checksum tail) is passed over.
            if (inodeId == 0) {
                // A record length under 8 would not move past the header, so parsing stops rather
                // than loop.
                if (recordLength < 8 || !reader.skip(recordLength - 6)) {
                    break;
                }
                continue;
            }
            // next is the record's start plus its full length. Jumping there skips padding after
            // the name.
            int next = entries.position() + recordLength - 6;
            if (!reader.ensureAvailable(recordLength - 6)) {
                break;
            }
            int nameLength = entries.get() & 0xff;
            // The file-type byte is skipped; the type comes from the inode instead.
            entries.get();
            // copied out, as a direct buffer (USB drives that use them) has no array
            byte[] bytes = new byte[nameLength];
            // A duplicate is read so the position of entries stays at the name for the jump below.
            entries.duplicate().get(bytes);
            int position = 0;
            // names made only of dots ("." and "..") are skipped
            for (int k = position; k < nameLength + position; k++) {
                if (bytes[k] != 46) {
                    String name = new String(bytes, position, nameLength, UTF8_CHARSET);
                    Inode inode = readInode(inodeId);
                    list.add(new InodeFile(this, directory, inode, name));
                    break;
                }
            }
            entries.position(next);
        }
        return (InodeFile[]) list.toArray(new InodeFile[list.size()]);
    }

    @Override
    public void mount() throws IOException {
        // The superblock sits 1024 bytes into the volume. Offsets used: 0 inode count, 4 block
        // count, 20 first data block, 24 log block size, 32 blocks per group, 40 inodes per group,
        // 76 major version, 88 inode size, 96 incompat features, 100 read-only compat features,
        // 104 UUID, 120 label.
        ByteBuffer byteBufferAllocate = ByteBuffer.allocate(this.sectorSize);
        byteBufferAllocate.order(ByteOrder.LITTLE_ENDIAN);
        this.device.read(byteBufferAllocate, this.volumeOffset + 1024);
        byteBufferAllocate.flip();
        this.inodeCount = byteBufferAllocate.getInt();
        this.blockCount = byteBufferAllocate.getInt();
        this.firstDataBlock = byteBufferAllocate.getInt(20);
        int logBlockSize = byteBufferAllocate.getInt(24);
        // Shift 0 to 6 allows blocks of 1 KiB (1024 << 0) up to 64 KiB (1024 << 6).
        if (logBlockSize < 0 || logBlockSize > 6) {
            throw new IOException("Invalid ExtX block size: " + logBlockSize);
        }
        this.blockSizeBytes = 1024L << logBlockSize;
        this.bytesPerCluster = (int) this.blockSizeBytes;
        this.blocksPerGroup = byteBufferAllocate.getInt(32);
        this.inodesPerGroup = byteBufferAllocate.getInt(40);
        // A group's block and inode bitmaps each fit in one block, so neither count may exceed 8
        // bits per byte of a block: 32768 for 4 KiB blocks.
        if (this.blocksPerGroup <= 0 || this.blocksPerGroup > 8 * this.blockSizeBytes || this.inodesPerGroup <= 0 || this.inodesPerGroup > 8 * this.blockSizeBytes) {
            throw new IOException("Invalid ExtX group layout: " + this.blocksPerGroup + " blocks, " + this.inodesPerGroup + " inodes");
        }
        byte incompat = byteBufferAllocate.get(96);
        this.featureRoCompat = byteBufferAllocate.getInt(100);
        // Bit 0x80 of the incompat byte is the 64-bit feature, which enlarges descriptors.
        if ((incompat & 128) == 128) {
            this.descriptorSize = byteBufferAllocate.get(254);
            if (this.descriptorSize < 64) {
                throw new IOException("Invalid ExtX descriptor size: " + this.descriptorSize);
            }
        }
        int majorVersion = byteBufferAllocate.getInt(76);
        // Version 0 has fixed 128-byte inodes; version 1 stores the size. Any other version is
        // rejected.
        if (majorVersion == 0) {
            this.inodeSize = (short) 128;
        } else {
            if (majorVersion != 1) {
                throw new IOException(ErrorMessages.messageWithCode(majorVersion, "Unknown ExtX Major Version "));
            }
            this.inodeSize = byteBufferAllocate.getShort(88);
        }
        // An inode must fit inside one block, or inodesPerBlock below would be 0.
        if (this.inodeSize < 128 || this.inodeSize > this.blockSizeBytes) {
            throw new IOException("Invalid ExtX inode size: " + this.inodeSize);
        }
        Log2.log(Level.FINE, "ExtXFileSystem", ErrorMessages.finishMessage(new StringBuilder("Inodes: ").append(this.inodeCount).append(" Blocks: ").append(this.blockCount).append(" GroupInodes: ").append(this.inodesPerGroup).append(" BlockSize: ").append(this.blockSizeBytes).append(" InodeSize: ").append(this.inodeSize).append(" Incompat: ").append(Integer.toHexString(incompat)), " ROCompat: ", Integer.toHexString(this.featureRoCompat)));
        this.inodesPerBlock = ((int) this.blockSizeBytes) / this.inodeSize;
        int descriptorBlock = 1;
        // With 1 KiB blocks the superblock occupies block 1, so the descriptor table starts at
        // block 2; for larger blocks it starts at block 1.
        if (this.blockSizeBytes == 1024) {
            descriptorBlock = 2;
        }
        int totalBlocks = this.blockCount;
        int groupBlocks = this.blocksPerGroup;
        // Groups round up: 1000000 blocks at 32768 per group give 31 groups.
        long groupTotal = (((totalBlocks & 0xffffffffL) + groupBlocks) - 1) / groupBlocks;
        // Keeps the descriptor table's byte size within an int, so the single allocation below
        // cannot overflow.
        if (groupTotal * this.descriptorSize > Integer.MAX_VALUE) {
            throw new IOException("Invalid ExtX block count: " + (totalBlocks & 0xffffffffL));
        }
        int groupCount = (int) groupTotal;
        this.blockGroups = new BlockGroup[groupCount];
        ByteBuffer descriptors = allocateLittleEndian(this.descriptorSize * groupCount);
        readFully(descriptors, descriptorBlock);
        for (int group = 0; group < groupCount; group++) {
            // Each BlockGroup reads from its own descriptor slot; the position is set before every
            // construction.
            descriptors.position(this.descriptorSize * group);
            this.blockGroups[group] = new BlockGroup(this, descriptors);
        }
        // Folds the 16 UUID bytes into one long by XOR of its two halves.
        this.timestamp = byteBufferAllocate.getLong(104) ^ byteBufferAllocate.getLong(112);
        byte[] bArrArray = byteBufferAllocate.array();
        int labelLength = 0;
        // The label is at most 16 bytes and ends at the first zero byte.
        while (labelLength < 16 && bArrArray[labelLength + 120] != 0) {
            labelLength++;
        }
        this.volumeLabel = new String(bArrArray, 120, labelLength, UTF8_CHARSET);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
