/*
 * Holds an image target in one of two kinds. Kind 0 wraps a View and its orientation mode and
 * answers the ImageTarget size queries. Kind 1 holds KeyValueEntry records read from or written to
 * a ByteBuffer. The View methods cast data to View and write casts it to List, so each works only
 * for its own kind.
 */
package app.thumbnail;

import app.ntfs.KeyValueEntry;
import app.ntfs.NtfsRecords;

import android.content.Context;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImageSource implements ImageTarget {
    public final Object data;
    public final byte orientation;
    public final int kind;

    public ImageSource(View view, byte orientation) {
        this.kind = 0;
        this.data = view;
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            default:
                return super.toString();
            case 1:
                return ((List)this.data).toString();
        }
    }

    @Override
    public Context getContext2() {
        return ((View)this.data).getContext();
    }

    @Override
    public int getHeight() {
        View view = (View) this.data;
        int height = view.getHeight();
        // Before layout the view reports 0, so the size in its layout params is used instead,
        // which may be a negative layout constant.
        return height == 0 ? view.getLayoutParams().height : height;
    }

    @Override
    public int getWidth() {
        View view = (View)this.data;
        int width = view.getWidth();
        return width == 0 ? view.getLayoutParams().width : width;
    }

    @Override
    public byte getOrientation() {
        return this.orientation;
    }

    /**
     * Layout at offset: orientation byte at +0, entry count as a short at +4, entries from +8. The
     * buffer is left positioned after the last entry.
     */
    public ImageSource(int offset, ByteBuffer buffer) {
        this.kind = 1;
        this.orientation = buffer.get(offset);
        short count = buffer.getShort(offset + 4);

        List<KeyValueEntry> list = new ArrayList<>(count);
        this.data = list;
        buffer.position(offset + 8);

        for(int k = 0; k < count; ++k) {
            list.add(readEntry(buffer));
        }
    }

    public ImageSource(KeyValueEntry entry) {
        this.kind = 1;
        this.orientation = 2;
        this.data = Collections.singletonList(entry);
    }

    /**
     * Each entry has a type byte, a flags byte, a short total size, an int offset and then the
     * payload. The position is set to the start plus size, so the next entry begins where the size
     * says.
     */
    private static KeyValueEntry readEntry(ByteBuffer buffer) {
        int pos = buffer.position();
        KeyValueEntry entry = new KeyValueEntry();
        entry.type = buffer.get();
        entry.flags = buffer.get();
        short size = buffer.getShort();
        entry.offset = buffer.getInt();
        entry.payload = NtfsRecords.readBytes(buffer.position(), buffer);
        buffer.position(pos + size);

        return entry;
    }

    /**
     * Writes the same layout and stores the total length at +2. Each entry takes its payload
     * length plus 8: one entry with a 4-byte payload gives 8 + 12 = 20, which is returned.
     */
    public static int write(ImageSource source, ByteBuffer buffer, int offset) {
        buffer.put(offset, source.orientation);
        List<KeyValueEntry> list = (List)source.data;
        buffer.putShort(offset + 4, (short)list.size());
        int index = 8;

        for(KeyValueEntry entry : list) {
            int pos = offset + index;
            buffer.put(pos, entry.type);
            buffer.put(pos + 1, entry.flags);
            int value = entry.payload.length + 8;
            buffer.putShort(pos + 2, (short)value);
            buffer.putInt(pos + 4, entry.offset);
            buffer.position(pos + 8);
            buffer.put(entry.payload);
            index += value;
        }

        buffer.putShort(offset + 2, (short)index);
        return index;
    }
}
