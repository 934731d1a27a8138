package app.media;

import app.id3.FrameHeader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * ID3v2.2 (kind 0: 3-byte ids and sizes), v2.3 (kind 1: 4-byte ids and sizes, 2 flag bytes) and
 * v2.4 (kind 2: as v2.3, with sync-safe sizes). Built with the buffer at the tag header's flags.
 */
public final class Id3v2TagFormat extends TagFormat {
    public final int kind;

    public Id3v2TagFormat(int kind, ByteBuffer buffer) {
        this.kind = kind;
        buffer.get(); // flags
        tagSize = Mp3MetadataReader.decodeSyncSafe(buffer.getInt());
    }

    @Override
    public FrameHeader readFrameHeader(ByteBuffer buffer) {
        if (kind == 0) {
            int id = Mp3MetadataReader.readUInt24(buffer);
            return new FrameHeader(id, Mp3MetadataReader.readUInt24(buffer));
        }
        int id = buffer.getInt();
        int size = buffer.getInt();
        buffer.getShort(); // flags
        return new FrameHeader(id, kind == 2 ? Mp3MetadataReader.decodeSyncSafe(size) : size);
    }

    /**
     * The first byte names the encoding (0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8);
     * the text ends at its first NUL.
     */
    @Override
    public String readText(ByteSource reader, int length) throws IOException {
        length = (int) Math.min(length, reader.length() - reader.position2());
        if (length < 2) {
            return null;
        }
        byte[] data = new byte[length];
        reader.read(ByteBuffer.wrap(data));
        int encoding = data[0];
        if (encoding < 0 || encoding > 3) {
            return null;
        }
        String text = new String(data, 1, length - 1, Charset.forName(Mp3MetadataReader.ENCODING_NAMES[encoding]));
        int end = text.indexOf('\0');
        if (end >= 0) {
            text = text.substring(0, end);
        }
        return text.isEmpty() ? null : text;
    }
}
