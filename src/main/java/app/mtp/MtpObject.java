package app.mtp;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * One object of a storage (a file or a folder) as its ObjectInfo dataset describes it: storage id
 * at 0, format at 4, 32-bit size at 8, parent at 38, then the file name and the dates.
 */
public class MtpObject extends MtpDataset {
    /** The association (folder) format. */
    public static final short FORMAT_ASSOCIATION = 0x3001;

    public int handle;
    public String name;
    public Date date;
    public String dateText;
    public long size;

    public MtpObject(int handle, ByteBuffer data) {
        super(data);
        this.handle = handle;
        ((Buffer) data).position(52);
        name = readString();
        String created = readString();
        String modified = readString();
        dateText = modified.isEmpty() ? created : modified;
        date = parseDate(dateText);
        // 0xFFFFFFFF means 4 GiB or more: the caller then asks for the 64-bit size property.
        size = data.getInt(8) & 0xFFFFFFFFL;
    }

    public final boolean isFolder() {
        return buffer.getShort(4) == FORMAT_ASSOCIATION;
    }
}
