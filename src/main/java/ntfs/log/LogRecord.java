/*
 * Formats one log record buffer as text. The redo code at 0 and the undo code at 2 are shown by
 * name from opNames. Code 2 is shown instead as a LogPage over the bytes its offset and length
 * fields select. A value derived from the long at 0x18 and the short at 0x14 is appended in hex
 * only when positive.
 */
package ntfs.log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

public final class LogRecord {

    public final static HashMap opNames = new HashMap();
    /**
     * Indexed by the short at 0x14 in toString. The Integer.MIN_VALUE entries make the sum
     * negative unless four times the long at 0x18 is at least 2^31.
     */
    public final static int[] multipliers = {
        0,
        Integer.MIN_VALUE,
        1, 2, Integer.MIN_VALUE, Integer.MIN_VALUE, 3};

    static {
        opNames.put(0, "Noop");
        opNames.put(1, "CompensationLogRecord");
        opNames.put(2, "InitializeFileRecordSegment");
        opNames.put(3, "DeallocateFileRecordSegment");
        opNames.put(4, "WriteEndOfFileRecordSegment");
        opNames.put(5, "CreateAttribute");
        opNames.put(6, "DeleteAttribute");
        opNames.put(7, "UpdateResidentAttributeValue");
        opNames.put(8, "UpdateNonResidentAttributeValue");
        opNames.put(9, "UpdateMappingPairs");
        opNames.put(10, "DeleteDirtyClusters");
        opNames.put(11, "SetNewAttributeSizes");
        opNames.put(12, "AddIndexEntryToRoot");
        opNames.put(13, "DeleteIndexEntryFromRoot");
        opNames.put(14, "AddIndexEntryToAllocationBuffer");
        opNames.put(15, "DeleteIndexEntryFromAllocationBuffer");
        opNames.put(16, "WriteEndOfIndexBuffer");
        opNames.put(17, "SetIndexEntryVcnInRoot");
        opNames.put(18, "SetIndexEntryVcnInAllocationBuffer");
        opNames.put(19, "UpdateFileNameInRoot");
        opNames.put(20, "UpdateFileNameInAllocationBuffer");
        opNames.put(21, "SetBitsInNonResidentBitMap");
        opNames.put(22, "ClearBitsInNonResidentBitMap");
        opNames.put(23, "HotFix");
        opNames.put(24, "EndTopLevelAction");
        opNames.put(25, "PrepareTransaction");
        opNames.put(26, "CommitTransaction");
        opNames.put(27, "ForgetTransaction");
        opNames.put(28, "OpenNonResidentAttribute");
        opNames.put(29, "OpenAttributeTableDump");
        opNames.put(30, "AttributeNamesDump");
        opNames.put(31, "DirtyPageTableDump");
        opNames.put(32, "TransactionTableDump");
        opNames.put(33, "UpdateRecordDataInRoot");
        opNames.put(34, "UpdateRecordDataInAllocationBuffer");
    }
    public final ByteBuffer buffer;

    public LogRecord(ByteBuffer data) {
        this.buffer = data;
    }

    /**
     * Bounds are checked against capacity rather than limit. For code 2 the buffer's position and
     * limit are moved to cut the slice and then cleared back to the whole buffer. The slice is set
     * little-endian because slice starts big-endian. Codes missing from opNames give null, which
     * the builder prints as "null".
     */
    public final Object describeOperation(short code, short offset, short length) {
        if (code == 2 && offset >= 0 && length >= 0 && offset + length <= buffer.capacity()) {
            ByteBuffer b = buffer;
            b.position(offset);
            b.limit(offset + length);
            ByteBuffer s = b.slice();
            s.order(ByteOrder.LITTLE_ENDIAN);
            b.clear();
            return new LogPage(s, 0, false);
        }
        return opNames.get((int) code);
    }

    @Override
    public final String toString() {
        StringBuilder s = new StringBuilder("{");
        ByteBuffer b = this.buffer;
        short op = b.getShort(0x0);
        // A zero code is omitted from the text.
        if (op != 0) {
            short offOf = b.getShort(0x4);
            short lenOf = b.getShort(0x6);
            s.append("redoOp=").append(describeOperation(op, offOf, lenOf));
        }
        op = b.getShort(0x2);
        if (op != 0) {
            short offOf = b.getShort(0x8);
            short lenOf = b.getShort(0xa);
            s.append(", undoOp=").append(describeOperation(op, offOf, lenOf));
        }
        long target = b.getLong(0x18);
        int orderOp = b.getShort(0x14);
        // Example: long 0x10 with index 2 gives 0x40 + 1 = 0x41 and prints mft=41. With index 1
        // the sum is 0x40 + Integer.MIN_VALUE, which is negative, so nothing is printed. An index
        // outside the table or a zero long gives 0.
        if (target != 0 && orderOp >= 0 && orderOp < multipliers.length) {
            target = target * 4;
            target += multipliers[orderOp];
        } else target = 0;
        if (target > 0) s.append(", mft=").append(Long.toHexString(target));
        return s.append('}').toString();
    }
}
