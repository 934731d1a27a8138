package app.ntfs;

import alloc.ClusterAllocator;
import app.bits.AttributeException;
import app.bits.DataRun;
import app.bits.FileNode;
import app.bits.RunExtent;
import app.bits.SegmentedBitSet;
import app.io.AbstractSectorFileSystem;
import app.io.BoundedClusterRunSource;
import app.io.ChannelOutput;
import app.logging.Log2;
import app.storage.FileSystemType;
import app.storage.FileUtils;
import app.storage.VirtualFile;
import app.usb.command.LunChannel;
import com.google.android.gms.internal.measurement.H1_2;
import ntfs.log.LogFileReader;
import ntfs.log.LogPage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * An NTFS volume on a LUN: reads the boot sector, $MFT records (with their fixups), $UpCase, the
 * cluster bitmap and its allocator, and serves directories, streams and new files to the
 * app.bits layer. Cluster n lies at volumeOffset + n * bytesPerCluster on the LUN.
 */
public final class NtfsVolume extends AbstractSectorFileSystem {
    public static final Charset charset = FileUtils.UTF16_LE;

    // "FILE", the tag of every MFT record
    public static final int RECORD_TAG = 0x454c4946;
    // records below this are the system files and the ones reserved for them
    public static final int FIRST_USER_RECORD = 16;
    public static final int RESERVED_RECORDS = 24;
    // records $MFT grows by when it has no free one
    public static final int MFT_GROWTH = 16;
    // bit 0x10000000 of the $FILE_NAME flags marks a directory
    public static final int FLAG_DIRECTORY = 0x10000000;

    public boolean readOnly;
    public final long volumeOffset;
    public final Object writeLock = new Object();
    public int recordSize;
    public int indexRecordSize;
    public int recordSpace;
    public int mirrorRecordCount;
    public long clusterCount;
    public long mftCluster;
    public H1_2 charMap;
    public FileChannel channel;
    public SegmentedBitSet bitmap;
    public ClusterAllocator clusterAllocator;
    public NtfsFile rootDirectory;
    public final HashMap records = new HashMap();

    public NtfsVolume(long offset, int sectorSize, LunChannel lun, boolean readOnly) {
        super(sectorSize, offset, lun);
        this.volumeOffset = offset;
        this.readOnly = readOnly;
    }

    /**
     * Reads length UTF-16 units (the length is an unsigned byte) at offset; null for none.
     */
    public static String readName(ByteBuffer buffer, int offset, int length) {
        int count = length & 0xff;
        if (count == 0) {
            return null;
        }
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            int at = offset + i * 2;
            chars[i] = (char) ((buffer.get(at) & 0xff) | (buffer.get(at + 1) & 0xff) << 8);
        }
        return new String(chars);
    }

    public static String decodeVolumeName(ByteBuffer buffer, int offset, byte length) {
        return readName(buffer, offset, length);
    }

    public static int alignEight(int value) {
        return (value + 7) & ~7;
    }

    /**
     * Protects a record for writing: the update sequence number is raised, and the last two bytes
     * of every 512-byte stride are saved in the update sequence array and replaced by it.
     */
    public static void insertFixups(ByteBuffer buffer) throws IOException {
        int arrayOffset = buffer.getShort(4) & 0xffff;
        int count = checkFixups(buffer, arrayOffset);
        int usn = (buffer.getShort(arrayOffset) & 0xffff) + 1;
        if (usn == 0xffff || usn == 0x10000) {
            usn = 1;
        }
        buffer.putShort(arrayOffset, (short) usn);
        for (int i = 1; i < count; i++) {
            int end = i * 512 - 2;
            buffer.putShort(arrayOffset + i * 2, buffer.getShort(end));
            buffer.putShort(end, (short) usn);
        }
    }

    /**
     * Undoes insertFixups after a read. A stride whose last two bytes are not the update sequence
     * number was not written whole, and the record is refused.
     */
    public static void removeFixups(ByteBuffer buffer) throws IOException {
        int arrayOffset = buffer.getShort(4) & 0xffff;
        int count = checkFixups(buffer, arrayOffset);
        short usn = buffer.getShort(arrayOffset);
        for (int i = 1; i < count; i++) {
            int end = i * 512 - 2;
            if (buffer.getShort(end) != usn) {
                throw new AttributeException("Possible corruption.  Run chkdsk (fixup mismatch at 0x" + Integer.toHexString(end) + ")");
            }
            buffer.putShort(end, buffer.getShort(arrayOffset + i * 2));
        }
    }

    private static int checkFixups(ByteBuffer buffer, int arrayOffset) throws IOException {
        int count = buffer.getShort(6) & 0xffff;
        if (count == 0 || (count - 1) * 512 > buffer.capacity() || arrayOffset + count * 2 > buffer.capacity()) {
            throw new AttributeException("Invalid update sequence array: 0x" + Integer.toHexString(arrayOffset) + " " + count);
        }
        return count;
    }

    /**
     * Maps a name through the volume's $UpCase table, the key that $I30 indexes are sorted by.
     */
    public final String upcase(String name) {
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            builder.append(charMap.b(ch)[ch & 255]);
        }
        return builder.toString();
    }

    /**
     * Reads and checks the boot sector, then $MFT, $MFTMirr, $Volume, $UpCase and $Bitmap. A
     * volume whose $LogFile still holds work to replay is mounted read-only.
     */
    public final void mount() throws IOException {
        ByteBuffer boot = allocateBuffer(512, device.storage.useDirectBuffers());
        if (device.read(boot, volumeOffset) != 512 || boot.getShort(510) != (short) 0xaa55
                || boot.getLong(3) != 0x202020205346544eL) {
            throw new AttributeException("Invalid NTFS boot sector");
        }
        int bytesPerSector = boot.getShort(11) & 0xffff;
        int sectorsPerCluster = boot.get(13) & 0xff;
        if (sectorsPerCluster > 0x80) {
            sectorsPerCluster = 1 << (256 - sectorsPerCluster);
        }
        long totalSectors = boot.getLong(40);
        mftCluster = boot.getLong(48);
        if (bytesPerSector < 256 || bytesPerSector > 4096 || Integer.bitCount(bytesPerSector) != 1
                || sectorsPerCluster == 0 || Integer.bitCount(sectorsPerCluster) != 1
                || (long) bytesPerSector * sectorsPerCluster > 0x200000 || totalSectors <= 0) {
            throw new AttributeException("Invalid NTFS boot sector geometry");
        }
        bytesPerCluster = bytesPerSector * sectorsPerCluster;
        clusterCount = totalSectors / sectorsPerCluster;
        recordSize = recordBytes(boot.get(64));
        indexRecordSize = recordBytes(boot.get(68));
        if (recordSize < 512 || recordSize > 0x10000 || indexRecordSize < 512 || indexRecordSize > 0x10000
                || mftCluster <= 0 || mftCluster >= clusterCount) {
            throw new AttributeException("Invalid NTFS boot sector geometry");
        }
        timestamp = boot.getLong(72);
        recordSpace = recordSize - alignEight(48 + (recordSize / 512 + 1) * 2) - Attribute.sentinelBuffer.capacity();

        // $MFT itself is read straight from its first cluster
        ByteBuffer buffer = allocateBuffer(recordSize, device.storage.useDirectBuffers());
        device.read(buffer, volumeOffset + mftCluster * bytesPerCluster);
        buffer.clear();
        FileRecord mft = parseRecord(0, buffer);
        records.put(0L, new WeakReference(mft));
        // the first extent of the $MFT data reaches the records that its attribute list names
        channel = openRuns(Collections.singletonList(mft.findLocalAttribute(Attribute.typeData, null)));
        channel = new ChannelOutput(openAttributeStream(mft, Attribute.typeData, true), readOnly ? 1 : 2);

        mirrorRecordCount = (int) (dataSize(readRecord(1)) / recordSize);
        FileRecord volumeRecord = readRecord(3);
        Attribute name = volumeRecord.findAttributeByType(Attribute.typeVolumeName);
        volumeLabel = name instanceof ResidentAttribute ? name.toString() : null;
        charMap = new H1_2(readData(readRecord(10)));
        beginUpdate();
        if (!(readRecord(5) instanceof NtfsIndex)) {
            throw new AttributeException("Root directory has no index");
        }
        if (!readOnly) {
            checkLogFile();
        }
    }

    // clusters per record when positive, else 2 to the negated power in bytes
    private int recordBytes(byte value) {
        return value > 0 ? value * bytesPerCluster : 1 << -value;
    }

    /**
     * A clean unmount leaves $LogFile all 0xff, or with no client in use, or with its restart
     * area marked clean. Anything else means operations to replay, so nothing is written to the
     * volume.
     */
    private void checkLogFile() throws IOException {
        FileChannel log = openRuns(readRecord(2).findAllAttributes(Attribute.typeData, null, this));
        try {
            LogFileReader reader = new LogFileReader(log, device.storage.useDirectBuffers());
            if (reader.openCursor() != null && !markedClean(reader, log)) {
                readOnly = true;
                Log2.log(Level.WARNING, "Ntfs", "$LogFile holds unfinished work: mounted read-only");
            }
        } catch (IOException | RuntimeException e) {
            readOnly = true;
            Log2.log(Level.WARNING, "Ntfs", "$LogFile unreadable: mounted read-only", e);
        } finally {
            log.close();
        }
    }

    // flag 2 of the newer restart area: Windows keeps its client in the log of a clean volume
    private static boolean markedClean(LogFileReader reader, FileChannel log) throws IOException {
        ByteBuffer header = allocateBuffer(512, false);
        log.read(header, 0);
        int pageSize = header.getInt(0x10);
        log.position(0);
        ByteBuffer area = ((LogPage) reader.readRestartPages(pageSize).second).buffer;
        ByteBuffer other = ((LogPage) reader.readRestartPages(pageSize).second).buffer;
        if (other.getInt(0x28) > area.getInt(0x28)) {
            area = other;
        }
        return (area.getShort(0xe) & 2) != 0;
    }

    private long dataSize(FileRecord record) {
        return MergedRuns.merge(record.findAllAttributes(Attribute.typeData, null, this)).getDataSize();
    }

    /**
     * Reads the whole unnamed $DATA of a record into a buffer.
     */
    public final ByteBuffer readData(FileRecord record) throws IOException {
        FileChannel data = openRuns(record.findAllAttributes(Attribute.typeData, null, this));
        try {
            ByteBuffer buffer = allocateBuffer((int) data.size(), false);
            while (buffer.hasRemaining() && data.read(buffer, buffer.position()) > 0) {
            }
            buffer.flip();
            return buffer;
        } finally {
            data.close();
        }
    }

    private FileRecord parseRecord(long index, ByteBuffer buffer) throws IOException {
        int tag = buffer.getInt(0);
        if (tag != RECORD_TAG) {
            throw new TagMismatchException(RECORD_TAG, tag);
        }
        removeFixups(buffer);
        return FileRecord.open(index, buffer, true);
    }

    /**
     * Returns the record of a file reference (its low 48 bits are the record number). While a
     * record is in use the same instance is returned, since records are compared by identity.
     */
    public final FileRecord readRecord(long reference) throws IOException {
        Long index = reference & 0xffffffffffffL;
        synchronized (records) {
            WeakReference cached = (WeakReference) records.get(index);
            FileRecord record = cached == null ? null : (FileRecord) cached.get();
            if (record != null) {
                return record;
            }
        }
        ByteBuffer buffer = allocateBuffer(recordSize, device.storage.useDirectBuffers());
        long position = index * recordSize;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, position + buffer.position());
            if (read <= 0) {
                throw new IOException("MFT record 0x" + Long.toHexString(index) + " lies outside $MFT");
            }
        }
        buffer.clear();
        FileRecord record = parseRecord(index, buffer);
        synchronized (records) {
            WeakReference cached = (WeakReference) records.get(index);
            FileRecord other = cached == null ? null : (FileRecord) cached.get();
            if (other != null) {
                return other;
            }
            records.put(index, new WeakReference(record));
        }
        return record;
    }

    /**
     * A stream over the unnamed attribute of this type; indexed streams also write their record
     * when flushed.
     */
    public final DataRunAttribute openAttributeStream(FileRecord record, int type, boolean indexed) throws IOException {
        ArrayList list = record.findAllAttributes(type, null, this);
        if (list.isEmpty()) {
            throw new AttributeException("Required Attribute Not Found: 0x" + Integer.toHexString(type));
        }
        DataRun run = MergedRuns.merge(list);
        return indexed ? new IndexedAttribute(this, record, type, null, run) : new DataRunAttribute(this, record, type, null, run);
    }

    /**
     * A read channel over the value of these attributes (the extents of one attribute).
     */
    public final FileChannel openRuns(List attributes) {
        DataRun run = MergedRuns.merge(attributes);
        if (run instanceof ResidentAttribute) {
            return new ChannelOutput(new ResidentSource((ResidentAttribute) run, bytesPerCluster), 1);
        }
        return new ChannelOutput(new BoundedClusterRunSource(this, volumeOffset, run.getClusterRuns(), run.getDataSize()), 1);
    }

    /**
     * Loads the cluster allocator from $Bitmap once; every cluster change goes through it.
     */
    public final synchronized void beginUpdate() {
        if (clusterAllocator == null) {
            try {
                clusterAllocator = new ClusterAllocator(readData(readRecord(6)), clusterCount);
                // data goes after the zone kept free for $MFT to grow into, as Windows does
                clusterAllocator.hint = (int) Math.min(clusterCount - 1, mftCluster + clusterCount / 8);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Writes the runs into $Bitmap as in use (true) or free.
     */
    public final void applyRuns(ArrayList runs, boolean used) throws IOException {
        if (runs.isEmpty()) {
            return;
        }
        writeRuns(runs, used, new ChannelOutput(openAttributeStream(readRecord(6), Attribute.typeData, false), 2));
    }

    /**
     * Writes the runs (record numbers) into the $BITMAP of a record: the $MFT record bitmap.
     */
    public final void writeRuns(List runs, boolean used, FileRecord record) throws IOException {
        writeRuns(runs, used, new ChannelOutput(openAttributeStream(record, Attribute.typeBitmap, true), 2));
    }

    private void loadRecordBitmap(FileRecord mft) throws IOException {
        if (bitmap == null) {
            ArrayList list = mft.findAllAttributes(Attribute.typeBitmap, null, this);
            FileChannel data = openRuns(list);
            try {
                ByteBuffer buffer = allocateBuffer((int) data.size(), false);
                while (buffer.hasRemaining() && data.read(buffer, buffer.position()) > 0) {
                }
                buffer.flip();
                SegmentedBitSet bits = new SegmentedBitSet();
                bits.appendFrom(buffer);
                bitmap = bits;
            } finally {
                data.close();
            }
        }
    }

    /**
     * Takes a free MFT record (growing $MFT when none is free) and returns it empty and in use;
     * the caller adds its attributes and flushes it.
     */
    public final synchronized FileRecord newFileRecord() throws IOException {
        if (readOnly) {
            throw new IOException("Read Only");
        }
        FileRecord mft = readRecord(0);
        loadRecordBitmap(mft);
        long count = channel.size() / recordSize;
        int index = bitmap.nextClearBit(RESERVED_RECORDS);
        if (index < 0 || index >= count) {
            index = (int) Math.max(count, RESERVED_RECORDS);
        }
        boolean direct = device.storage.useDirectBuffers();
        if (index >= count) {
            // $MFT grows by several free records at once, so that it stays in few runs; the
            // stream flush records its new size in record 0
            long grown = Math.max(index + 1, count + MFT_GROWTH);
            synchronized (writeLock) {
                for (long i = count; i < grown; i++) {
                    ByteBuffer blank = FileRecord.createBuffer(recordSize, direct);
                    blank.putInt(44, (int) i);
                    insertFixups(blank);
                    blank.clear();
                    channel.write(blank, i * recordSize);
                }
            }
            ((DataRunAttribute) ((ChannelOutput) channel).source).flush();
            count = grown;
        }
        int sequence = 1;
        if (index < count) {
            ByteBuffer old = allocateBuffer(recordSize, direct);
            channel.read(old, (long) index * recordSize);
            if (old.getInt(0) == RECORD_TAG) {
                sequence = (old.getShort(16) & 0xffff) + 1;
                if (sequence > 0xffff) {
                    sequence = 1;
                }
            }
        }
        ByteBuffer buffer = FileRecord.createBuffer(recordSize, direct);
        buffer.putShort(16, (short) sequence);
        buffer.putShort(22, (short) 1);
        buffer.putInt(44, index);
        if (count > bitmap.length()) {
            // the record bitmap covers every record of $MFT and grows in steps of 8 zero bytes
            int bytes = alignEight((int) ((count + 7) / 8));
            ChannelOutput grown = new ChannelOutput(openAttributeStream(mft, Attribute.typeBitmap, true), 2);
            try {
                long old = grown.size();
                grown.write(ByteBuffer.allocate((int) (bytes - old)), old);
            } finally {
                grown.close();
            }
            bitmap.appendBits(bytes * 8 - bitmap.length(), false);
        }
        bitmap.setRange(index, index + 1, true);
        writeRuns(Collections.singletonList(new RunExtent(index, 1)), true, mft);
        FileRecord record = new FileRecord(buffer, index);
        synchronized (records) {
            records.put((long) index, new WeakReference(record));
        }
        return record;
    }

    /**
     * Drops an $OBJECT_ID from the $ObjId index of $Extend, once its record goes.
     */
    public final void detach(ResidentAttribute objectId) throws IOException {
        NtfsIndex extend = (NtfsIndex) readRecord(11);
        TreePath path = extend.lookup(upcase("$ObjId"), this);
        if (!path.hasLevel()) {
            return;
        }
        IndexEntry entry = (IndexEntry) path.topNode().getItems().get(path.topLevel());
        FileRecord objectIds = readRecord(entry.buffer.getLong(0));
        synchronized (objectIds) {
            IndexTreeManager tree = new IndexTreeManager(objectIds, "$O", this);
            tree.removeEntry(new RecordKey(objectId.getHeaderSize(), objectId.buffer), this);
            tree.flush(this);
            objectIds.flush(this);
        }
    }

    private static long toMillis(long ntfsTime) {
        // 100 ns units since 1601 to milliseconds since 1970
        return ntfsTime / 10000L - 11644473600000L;
    }

    @Override
    public final VirtualFile getRootDirectory() {
        if (rootDirectory == null) {
            try {
                NtfsFile root = new NtfsFile("/", readRecord(5).fileReference, null, FLAG_DIRECTORY, this);
                readTimes(root, readRecord(5).openAttributeData(this));
                rootDirectory = root;
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }
        return rootDirectory;
    }

    // $STANDARD_INFORMATION and $FILE_NAME both start with creation and modification times
    private static void readTimes(NtfsFile file, UsbDriver value) {
        ByteBuffer buffer = (ByteBuffer) value.connection;
        file.fileId = toMillis(buffer.getLong(value.depth));
        file.size = toMillis(buffer.getLong(value.depth + 8));
    }

    @Override
    public final FileSystemType getType() {
        return FileSystemType.NTFS;
    }

    @Override
    public final boolean isCaseSensitive() {
        return false;
    }

    @Override
    public final boolean isWriteProtected() {
        return readOnly;
    }

    /**
     * Lists a directory from its $I30 index: every name but the DOS-only ones and the system
     * files, with the sizes and times its index entries hold.
     */
    @Override
    public final FileNode[] readChildren(FileNode node) {
        NtfsFile directory = (NtfsFile) node;
        ArrayList children = new ArrayList();
        try {
            FileRecord record = readRecord(directory.reference);
            if (!(record instanceof NtfsIndex)) {
                return new FileNode[0];
            }
            synchronized (record) {
                AttributeIterator iterator = new AttributeIterator(((NtfsIndex) record).getIndex(this), this);
                try {
                    AbstractRecord item;
                    while ((item = iterator.call()) != null) {
                        if (item.hasFlag(2)) {
                            continue;
                        }
                        FileNameAttribute name = ((IndexEntry) item).getKey();
                        ByteBuffer value = (ByteBuffer) name.connection;
                        long reference = item.buffer.getLong(0);
                        // namespace 2 is the DOS short name of a name listed under namespace 1
                        if (value.get(name.depth + 65) == 2 || (reference & 0xffffffffffffL) < FIRST_USER_RECORD) {
                            continue;
                        }
                        FileEntry child = new FileEntry(name.getName(), reference, directory, value.getInt(name.depth + 56), this);
                        child.dataSize = value.getLong(name.depth + 48);
                        child.fileId = toMillis(value.getLong(name.depth + 8));
                        child.size = toMillis(value.getLong(name.depth + 16));
                        children.add(child);
                    }
                } finally {
                    iterator.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
        return (FileNode[]) children.toArray(new FileNode[0]);
    }

    @Override
    public final FileNode createChild(FileNode parent, String name) {
        return new FileEntry(name, -1L, parent, 0x20, this);
    }

    /**
     * Mode 1 reads the $DATA of the file; other modes write it, giving a new file its record and
     * its entry in the parent directory first.
     */
    @Override
    public final FileChannel openChannel(FileNode node, int mode) {
        super.openChannel(node, mode);
        NtfsFile file = (NtfsFile) node;
        try {
            if (mode == 1) {
                if (!file.exists()) {
                    throw new IOException("File not found: " + file.getName());
                }
                FileRecord record = readRecord(file.reference);
                ArrayList data = record.findAllAttributes(Attribute.typeData, null, this);
                if (data.isEmpty()) {
                    throw new IOException("No data: " + file.getName());
                }
                return openRuns(data);
            }
            if (!file.exists()) {
                createRecord(file);
            }
            FileRecord record = readRecord(file.reference);
            ArrayList data = record.findAllAttributes(Attribute.typeData, null, this);
            FileTimesUpdater stream = new FileTimesUpdater(this, file, record, MergedRuns.merge(data));
            ChannelOutput channel = new ChannelOutput(stream, mode);
            addWeakListener(channel);
            return channel;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes the record of a new file: $STANDARD_INFORMATION, $FILE_NAME and an empty $DATA, and
     * adds its name to the parent's index.
     */
    private synchronized void createRecord(NtfsFile file) throws IOException {
        NtfsFile parent = (NtfsFile) file.parent;
        FileRecord parentRecord = readRecord(parent.reference);
        if (!(parentRecord instanceof NtfsIndex)) {
            throw new IOException("Not a directory: " + parent.getName());
        }
        NtfsIndex directory = (NtfsIndex) parentRecord;
        synchronized (directory) {
            if (directory.lookup(upcase(file.fileName), this).hasLevel()) {
                throw new IOException("File exists: " + file.fileName);
            }
            long now = System.currentTimeMillis();
            long time = (now + 11644473600000L) * 10000L;
            FileRecord record = newFileRecord();
            record.buffer.putShort(18, (short) 1);
            ResidentAttribute information = ResidentAttribute.createAttribute(Attribute.typeStandardInformation, null, record.allocateId(), 72);
            ByteBuffer value = information.getValueBuffer();
            for (int i = 0; i < 32; i += 8) {
                value.putLong(i, time);
            }
            value.putInt(32, file.flags);
            record.addAttribute(information);
            FileNameAttribute name = record.createAttribute(parent.reference, file.fileName, file.flags, now);
            // the new file gets the access rights of its folder
            Attribute security = directory.findAttributeByType(Attribute.typeSecurityDescriptor);
            if (security instanceof ResidentAttribute) {
                ByteBuffer rights = ((ResidentAttribute) security).getValueBuffer();
                ResidentAttribute copy = ResidentAttribute.createAttribute(Attribute.typeSecurityDescriptor, null, record.allocateId(), rights.capacity());
                copy.getValueBuffer().put(rights);
                record.addAttribute(copy);
            }
            record.addAttribute(ResidentAttribute.createAttribute(Attribute.typeData, null, record.allocateId(), 0));
            record.flush(this);
            file.reference = record.fileReference;
            directory.addEntry(name, record.fileReference, this);
            directory.flush(this);
        }
    }

    @Override
    public final long getTotalSpace() {
        return clusterCount * bytesPerCluster;
    }

    @Override
    public final long getFreeSpace() {
        beginUpdate();
        return clusterAllocator.freeCount * bytesPerCluster;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
