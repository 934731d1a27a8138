package boxes;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the rest of a box after headerWords 4-byte words: as text up to its first NUL ('auxC'
 * type), or as bytes ('irot', XMP).
 */
public class SizedReader implements ObjectReader {
    public final int headerWords;
    public final boolean text;

    public SizedReader(int headerWords, boolean text) {
        this.headerWords = headerWords;
        this.text = text;
    }

    @Override
    public Object read(ReadContext context, BlockReader reader) throws IOException {
        int length = context.getSize(false) - 4 * headerWords;
        if (length < 0) {
            return null;
        }
        reader.skip(4L * headerWords);
        byte[] bytes = reader.readBytes(length);
        if (!text) {
            return bytes;
        }
        int end = 0;
        while (end < bytes.length && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }
}
