package parser;

import boxes.RootRuns;

import isobox.BoxNode;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Element;
import com.lorsalor.iso.Listener;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Walks the boxes of an ISO base media file (MP4, MOV, M4A, HEIF, CR3) along a tree of BoxNodes (boxes.Runs). A
 * box whose type the tree names is either entered (a container: onStart, its children, onFinish) or
 * read (an ObjectReader: onEntry with the value). Other boxes are skipped. The walk stops when the
 * listener reports it is cancelled. A box that claims more bytes than its parent or the file holds
 * is read as far as the bytes go.
 */
public final class Parser {
    public final RootRuns root;

    public Parser(RootRuns root) {
        this.root = root;
    }

    public void parse(BlockReader reader, Listener listener) throws IOException {
        Map<Object, Object> values = new IdentityHashMap<>();
        walk(root, reader, listener, 0L, reader.channel.size(), values);
    }

    private void walk(BoxNode runs, BlockReader reader, Listener listener, long start, long end,
                      Map<Object, Object> values) throws IOException {
        long pos = start;
        while (end - pos >= 8 && !listener.isCancelled()) {
            reader.seek(pos);
            reader.ensure(8);
            long size = reader.readInt() & 0xffffffffL;
            int type = reader.readInt();
            int header = 8;
            if (size == 1) {
                if (end - pos < 16) {
                    return;
                }
                reader.ensure(8);
                size = reader.buffer.getLong();
                header = 16;
            } else if (size == 0) {
                // The box runs to the end of its parent.
                size = end - pos;
            }
            if (size < header) {
                throw new IOException("Bad box size " + size + " for " + ReadContext.tagToString(type) + " at " + pos);
            }
            // A truncated box keeps what the file holds.
            long boxEnd = size > end - pos ? end : pos + size;
            ByteBuffer uuid = null;
            if (type == 0x75756964) { // uuid
                if (boxEnd - pos < header + 16) {
                    return;
                }
                uuid = ByteBuffer.wrap(reader.readBytes(16));
                header += 16;
            }
            ReadContext context = new ReadContext(type, header, boxEnd - pos - header);
            context.position = pos + header;
            context.uuid = uuid;
            context.values = values;
            Element element = runs.find(context, type, uuid);
            if (element != null) {
                try {
                    read(element, context, reader, listener, values);
                } catch (BufferUnderflowException | IllegalArgumentException e) {
                    throw new IOException("Truncated box " + ReadContext.tagToString(type) + " at " + pos, e);
                }
            }
            pos = boxEnd;
        }
    }

    private void read(Element element, ReadContext context, BlockReader reader, Listener listener,
                      Map<Object, Object> values) throws IOException {
        int type = context.tag;
        reader.seek(context.position);
        // Small payloads are buffered whole, larger ones by their first block.
        int buffered = (int) Math.min(context.size.longValue(), reader.blockSize);
        if (buffered > 0) {
            reader.ensure(buffered);
        }
        if (element instanceof BoxNode) {
            BoxNode runs = (BoxNode) element;
            Object head = runs.readHeader(context, reader);
            long childStart = reader.position();
            if (root.isDeferred(runs)) {
                values.put(runs, head);
            }
            if (head != null) {
                listener.onEntry(type, head);
            }
            listener.onStart(type);
            walk(runs, reader, listener, childStart, context.end(), values);
            listener.onFinish(type);
        } else if (element instanceof ObjectReader) {
            Object value = ((ObjectReader) element).read(context, reader);
            if (root.isDeferred(element)) {
                values.put(element, value);
            }
            listener.onEntry(type, value);
        }
    }
}
