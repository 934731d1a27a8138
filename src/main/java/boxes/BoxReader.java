/*
 * Parses an item-info box as a container. readHeader consumes the version and the item count, then
 * each registered 'infe' child goes through EntryReader, which returns an ItemHeader. readString
 * reads the NUL-terminated strings inside an entry and stops at the box end taken from the
 * context.
 */
package boxes;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 'iinf': the item count, then one 'infe' per item, each read into an ItemHeader.
 */
public class BoxReader extends Runs {
    public static final int INFE = 0x696e6665;

    public BoxReader() {
        register(INFE, new EntryReader());
    }

    @Override
    public Object readHeader(ReadContext context, BlockReader reader) {
        int version = reader.readInt() >>> 24;
        // The item count is 16 bits in version 0 and 32 bits otherwise; it is skipped, not kept,
        // and the header value is null.
        reader.skip(version == 0 ? 2 : 4);
        return null;
    }

    /**
     * 'infe' of version 2 or 3: id, protection index, item type, name, and for 'mime' items the
     * content type. Older versions carry no item type.
     */
    public static final class EntryReader implements ObjectReader {
        @Override
        public Object read(ReadContext context, BlockReader reader) throws IOException {
            int version = reader.readInt() >>> 24;
            int id = version == 3 ? reader.readInt() : FixedReader.readUnsigned(reader, 2);
            // Skips the 16-bit protection index.
            reader.skip(2);
            int type = version >= 2 ? reader.readInt() : 0;
            String contentType = null;
            if (type == 0x6d696d65) { // mime
                long end = context.end();
                // The item name comes first and is read only to move past it.
                readString(reader, end);
                contentType = readString(reader, end);
            }
            return new ItemHeader(id, type, contentType);
        }

        public static String readString(BlockReader reader, long end) {
            byte[] bytes = new byte[16];
            int length = 0;
            while (reader.position() < end) {
                reader.ensure(1);
                byte b = reader.buffer.get();
                if (b == 0) {
                    break;
                }
                // The buffer doubles when full, so a 40-byte name grows it from 16 to 32 to 64.
                if (length == bytes.length) {
                    bytes = Arrays.copyOf(bytes, length * 2);
                }
                bytes[length++] = b;
            }
            return new String(bytes, 0, length, StandardCharsets.UTF_8);
        }
    }
}
