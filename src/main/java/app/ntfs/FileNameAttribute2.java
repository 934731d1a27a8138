/*
 * Builds and reads a non-resident attribute whose header holds the starting VCN at offset 16 and
 * the run-list offset at 32. create lays out the header, the optional name and the raw run bytes
 * in one buffer, then wraps that buffer through the parsing constructor. parseRuns decodes the run
 * list once and caches it in runs, which getClusterRuns and toString then use; toString prints
 * null until parseRuns has run. setDataSize rewrites the size fields and marks the attribute
 * through addFlags.
 */
package app.ntfs;

import app.bits.DataRun;
import app.bits.RunExtent;
import app.bits.RunList;
import com.google.android.gms.internal.measurement.d2_2;
import app.io.AbstractSectorFileSystem;
import app.text.ErrorMessages;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Non-resident attribute with a run list. Instances order by startingVcn.
 */
public final class FileNameAttribute2 extends Attribute
        implements Comparable, DataRun {
    public final static int NONE = 0;
    /**
     * Read once from offset 16 in the constructor; compareTo orders attribute pieces by this value
     * alone.
     */
    public final long startingVcn;
    public RunList runs;

    public FileNameAttribute2(int attrType, ByteBuffer buff) {
        super(attrType, buff);
        startingVcn = buff.getLong(16);
    }

    public static FileNameAttribute2 create(int attrType, String fileName, short attributeId,
                                            long startingVcn, List<ByteBuffer> runs, long fileSize,
                                            int nAlloc) {
        int nLen     = fileName == null ? 0 : fileName.length();
        // Name length doubled for two-byte characters, plus the 64-byte header, rounded up to
        // eight; e.g. a 4-character name gives 8 + 64 = 72, and no name gives 64. The runs are
        // written starting here.
        int dataHead = fileName == null ? 64 : NtfsVolume.alignEight(fileName.length() * 2 + 64);
        // nAlloc must cover the combined capacity of all run buffers, or the run copy below
        // overflows the buffer.
        int nodeSize = NtfsVolume.alignEight(dataHead + nAlloc);

        final int dataStart = 64; // end of the non-resident header
        ByteBuffer buff = AbstractSectorFileSystem.allocateBuffer(nodeSize, false);
        buff.putInt(attrType);
        buff.putInt(buff.capacity());
        buff.put((byte) 1); // non-resident
        buff.put((byte) nLen);
        buff.putShort((short) (fileName == null ? 0 : dataStart));
        buff.putShort((short) /*ATTR_FLAGS*/ NONE);
        buff.putShort(attributeId);
        buff.putLong(startingVcn);
        // Last VCN is startingVcn plus fileSize minus one, so fileSize is taken here as a count of
        // VCNs.
        buff.putLong(startingVcn + fileSize - 1);
        buff.putShort((short) dataHead);
        buff.position(dataStart);
        if (fileName != null) buff.put(fileName.getBytes(NtfsVolume.charset));

        buff.position(dataHead);
        // clear resets each run buffer's position and limit, so its whole capacity is copied no
        // matter how it was read before.
        for (ByteBuffer r : runs) buff.put((ByteBuffer) r.clear());

        FileNameAttribute2 name = new FileNameAttribute2(attrType, buff);
        name.addFlags((byte) 2);

        return name;
    }

    @Override
    public final short getHeaderSize() {
        return buffer.getShort(32);
    }

    @Override
    public final RunExtent[] getClusterRuns() {
        return parseRuns().getRuns();
    }

    @Override
    public final long getDataSize() {
        // Returns the long at offset 48, falling back to the long at offset 40 when that is zero.
        long alloc = buffer.getLong(48);
        return alloc == 0 ? buffer.getLong(40) : alloc;
    }

    @Override
    public final void setPayloadSize(int newSize) {
    }

    @Override
    public final int compareTo(Object o) {
        // Any argument that is not a FileNameAttribute2 throws ClassCastException.
        FileNameAttribute2 that = (FileNameAttribute2) o;

        long cmp = startingVcn;
        if (cmp < that.startingVcn) return -1;
        if (cmp == that.startingVcn) return 0;
        return 1;
    }

    @Override
    public final String toString() {
        return ErrorMessages.appendAndBuild(new StringBuilder().append(super.toString())
                                                               .append(" 0x")
                                                               .append(Long.toHexString(buffer.getLong(40)))
                                                               .append(" 0x")
                                                               .append(Long.toHexString(buffer.getLong(48))),
                                            " ",
                                            String.valueOf(runs));
    }

    public final RunList parseRuns() {
        if (runs == null) {
            short   runOffset = getHeaderSize();
            // Moves the shared buffer's position to the run list, so any later relative read of
            // this buffer starts from there.
            ByteBuffer fileInfo  = (ByteBuffer) buffer.position(runOffset);

            ArrayList<RunExtent> runList = new ArrayList<>(2);
            long         lcn     = 0;
            // Each run: header byte (offset length << 4 | size length), size, relative offset
            while (fileInfo.hasRemaining() &&
                   fileInfo.get(fileInfo.position()) != 0) {
                byte runType  = fileInfo.get();

                // The high nibble gives the offset field width and the low nibble the size field
                // width; e.g. header 0x21 means a 1-byte size followed by a 2-byte offset.
                int  offBytes = (runType & 0xFF) >> 4;
                long runSize  = d2_2.i(runType & 0xF, fileInfo);

                // When the offset nibble is zero the run gets LCN 0 and lcn stays as it was, so
                // the next run's relative offset still counts from the last run that had one.
                long runOffset1 = 0;
                if (offBytes != 0)
                    runOffset1 = lcn += d2_2.i(offBytes, fileInfo);

                runList.add(new RunExtent(runOffset1, runSize));
            }

            RunExtent[] runArr =
                    new RunExtent[runList.size()];
            runList.toArray(runArr);
            runs = new RunList(runArr);
        }
        return runs;
    }

    public final void setDataSize(long size) {
        // Offset 48 is compared, and both 48 and 56 get the new size; an unchanged size leaves the
        // buffer and the flags alone.
        if (buffer.getLong(48) != size) {
            buffer.putLong(48, size);
            buffer.putLong(56, size);
            addFlags((byte) 1);
        }
    }
}
