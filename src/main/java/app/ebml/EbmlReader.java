package app.ebml;

import app.io.ChannelCursor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

/**
 * Reads EBML (Matroska, WebM) element headers and the elements named by a list of ElementSpec.
 * Attachment data (FileData) is left in the file as a BlobValue; other leaves are read as bytes.
 */
public final class EbmlReader {
    public static final int FILE_DATA = 0x465C;
    /**
     * Seek { SeekID, SeekPosition }, any number of them.
     */
    public static final ElementSpec SEEK_SPEC = new ElementSpec(0x4DBB, 2, ElementSpec.of(0x53AB, 0x53AC));

    public ChannelCursor cursor;
    public ByteBuffer buffer;

    private void require(int count) throws IOException {
        if (count > 0 && !cursor.source.ensureAvailable(count)) {
            throw new IOException("Unexpected end of EBML data");
        }
    }

    /**
     * An element id, with its length marker kept (e.g. 0x1A45DFA3).
     */
    public int readId() throws IOException {
        require(1);
        int first = buffer.get() & 0xff;
        if (first < 0x10) {
            throw new IOException("Bad EBML id");
        }
        int length = Integer.numberOfLeadingZeros(first) - 23;
        require(length - 1);
        int id = first;
        for (int i = 1; i < length; i++) {
            id = id << 8 | (buffer.get() & 0xff);
        }
        return id;
    }

    /**
     * An element size, or -1 for the unknown size (all value bits set).
     */
    public long readSize() throws IOException {
        require(1);
        int first = buffer.get() & 0xff;
        if (first == 0) {
            throw new IOException("Bad EBML size");
        }
        int length = Integer.numberOfLeadingZeros(first) - 23;
        int mask = 0xff >> length;
        long value = first & mask;
        boolean unknown = value == mask;
        require(length - 1);
        for (int i = 1; i < length; i++) {
            int b = buffer.get() & 0xff;
            value = value << 8 | b;
            unknown &= b == 0xff;
        }
        return unknown ? -1 : value;
    }

    /**
     * Reads the elements that start between the cursor's position and end and that specs name
     * into out (a master with its children); other elements are skipped.
     */
    public void readElements(List<ElementSpec> specs, List<EbmlNode> out, long end) throws IOException {
        long fileSize = cursor.source.size;
        end = Math.min(end, fileSize);
        int first = out.size();
        while (end - cursor.position() >= 2) {
            int id = readId();
            long size = readSize();
            long dataStart = cursor.position();
            // A child may run past the end given for its level; only the file bounds it.
            long dataEnd = size < 0 ? end : Math.min(dataStart + size, fileSize);
            ElementSpec spec = find(specs, id);
            if (spec != null && (spec.kind != 0 || EbmlNode.find(id, out.subList(first, out.size())) == null)) {
                if (spec.children.length > 0) {
                    EbmlNode node = new EbmlNode(new EbmlValue(id));
                    readElements(Arrays.asList(spec.children), node.children, dataEnd);
                    out.add(node);
                } else {
                    out.add(new EbmlNode(readValue(id, dataStart, (int) Math.min(dataEnd - dataStart, Integer.MAX_VALUE))));
                }
                if (allRead(specs, out.subList(first, out.size()))) {
                    return;
                }
            }
            if (dataEnd >= end) {
                return;
            }
            cursor.seek(dataEnd);
        }
    }

    private EbmlValue readValue(int id, long position, int length) throws IOException {
        if (id == FILE_DATA) {
            return new BlobValue(id, position, length);
        }
        byte[] bytes = new byte[length];
        if (cursor.source.ensureAvailable(length)) {
            buffer.get(bytes);
        } else {
            cursor.source.read(ByteBuffer.wrap(bytes));
        }
        return new BinaryValue(id, bytes);
    }

    private static ElementSpec find(List<ElementSpec> specs, int id) {
        for (ElementSpec spec : specs) {
            if (spec.id == id) {
                return spec;
            }
        }
        return null;
    }

    /**
     * True when every spec may occur once only and each has been read.
     */
    private static boolean allRead(List<ElementSpec> specs, List<EbmlNode> read) {
        for (ElementSpec spec : specs) {
            if (spec.kind != 0 || EbmlNode.find(spec.id, read) == null) {
                return false;
            }
        }
        return true;
    }
}
