package reading;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * The box being read: its type, the size of its header and of its payload, where the payload
 * starts, the uuid of a 'uuid' box, and the values the parse keeps for later elements.
 */
public class ReadContext {
    public final int tag;
    public final int headerSize;
    /**
     * Size of the payload, without the header.
     */
    public final Number size;
    /**
     * File position of the payload.
     */
    public long position;
    public ByteBuffer uuid;
    /**
     * Values kept during one parse for the elements registered with RootRuns.addDeferred.
     */
    public Map<Object, Object> values;

    public ReadContext(int tag, int headerSize, Number size) {
        this.tag = tag;
        this.headerSize = headerSize;
        this.size = size;
    }

    /**
     * The payload size, or with full the size of the whole box. Sizes past int range read as
     * Integer.MAX_VALUE.
     */
    public int getSize(boolean full) {
        long total = size.longValue() + (full ? headerSize : 0);
        return (int) Math.min(total, Integer.MAX_VALUE);
    }

    /**
     * File position just past the payload.
     */
    public long end() {
        return position + size.longValue();
    }

    /**
     * Four printable ASCII bytes as text ("ftyp", "\u00A9nam"); anything else in hex.
     */
    public static String tagToString(int tag) {
        char[] chars = new char[4];
        for (int i = 0; i < 4; i++) {
            int c = (tag >>> (24 - 8 * i)) & 0xff;
            if (c < 0x20 || c == 0x7f) {
                return "0x" + Integer.toHexString(tag);
            }
            chars[i] = (char) c;
        }
        return new String(chars);
    }
}
