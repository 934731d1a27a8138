/*
 * Static helpers for formatting values, copying between buffers, looking up Identified elements by
 * id and reading numbers or byte ranges through a BlockReader. The read helpers call reader.ensure
 * with a byte count and then read from, or return, reader.buffer itself, so callers get the
 * reader's shared buffer, not a new one.
 */
package com.lorsalor.iso;

import arrays.ArrayProvider;
import arrays.ByteArrayProvider;

import java.lang.reflect.Array;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;

public abstract class IsoUtils {

    public static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Appends '=' and then the value; byte and array providers are expanded element by element
     * through Arrays.toString, and anything else goes to StringBuilder.append, so null prints as
     * null.
     */
    public static void appendValue(StringBuilder builder, Object value) {
        builder.append('=');
        if (value instanceof ByteArrayProvider) {
            builder.append(Arrays.toString(((ByteArrayProvider) value).getBytes()));
        } else if (value instanceof ArrayProvider) {
            builder.append(Arrays.toString(((ArrayProvider) value).getArray()));
        } else {
            builder.append(value);
        }
    }

    /**
     * Copies the smaller of the two remaining counts and advances both positions; ByteBuffer.put
     * throws BufferOverflowException when the source holds more than dest can take, hence the
     * temporary limit. Example: position 10, limit 100, dest room 30 gives limit 40, 30 bytes
     * copied, then limit 100 again in finally.
     */
    public static void copyUpTo(ByteBuffer buffer, ByteBuffer dest) {
        final int position = buffer.position();
        final int limit = buffer.limit();
        final int remaining = dest.remaining();
        if (limit - position > remaining) {
            // We have more than the dest needs.
            final int shortLimit = position + remaining;
            try {
                buffer.limit(shortLimit);
                dest.put(buffer);
            } finally {
                buffer.limit(limit);
            }
        } else {
            dest.put(buffer);
        }
    }

    /**
     * Ids are read as 1-based indexes: elements[id - 1] is tried first (id 3 checks elements[2]),
     * and the whole array is scanned only if that element has another id. Ids of zero or below, or
     * with no match, give null.
     */
    public static Identified findById(final int id, Identified[] elements) {
        if (id <= 0) {
            return null;
        }
        if (id <= elements.length && elements[id - 1].getId() == id) {
            return elements[id - 1];
        }
        for (Identified identified : elements) {
            if (identified.getId() == id) {
                return identified;
            }
        }
        return null;
    }

    public static ByteBuffer readSizedBuffer(long dataSize, BlockReader reader) {
        // Rejects negative sizes and sizes the int cast below would truncate.
        if (dataSize > Integer.MAX_VALUE || dataSize < 0) {
            throw new IllegalArgumentException("Invalid size: " + dataSize);
        }
        reader.ensure((int) dataSize);
        return reader.buffer;
    }

    /**
     * Reads 1, 2 or 4 bytes. Signed or non-negative reads box as Byte, Short or Integer; a
     * negative unsigned read is widened by a mask, so 4-byte -1 becomes the Long 4294967295 and
     * 2-byte -1 the Integer 65535. Any other size reads nothing and returns null.
     */
    public static Number readNumber(BlockReader reader, int size, boolean signed) {
        switch (size) {
            case 4: {
                int value = reader.readInt();
                if (!signed && value < 0) {
                    return value & 0xffff_ffffL;
                }
                return value;
            }
            case 2: {
                short value = reader.readShort();
                if (!signed && value < 0) {
                    return value & 0xffff;
                }
                return value;
            }
            case 1: {
                reader.ensure(1);
                byte value = reader.buffer.get();
                if (!signed && value < 0) {
                    return value & 0xff;
                }
                return value;
            }
        }
        return null;
    }

    public static int readUnsignedShort(BlockReader reader) {
        return reader.readShort() & 0xffff;
    }

    public static ByteBuffer readBuffer(int size, BlockReader reader) {
        reader.ensure(size);
        final ByteBuffer buffer = reader.buffer;
        // If ensure leaves fewer than size bytes, this throws instead of returning a short buffer.
        if (buffer.remaining() < size) {
            throw new BufferUnderflowException();
        }
        return buffer;
    }

    public static ByteBuffer readLongBuffer(long size, BlockReader reader) {
        // Sizes above the reader's blockSize are rejected before the narrowing cast.
        if (size > reader.blockSize) {
            throw new BufferUnderflowException();
        }
        return readBuffer((int) size, reader);
    }

    public static Object[] toTypedArray(Collection<?> collection, Class<?> type) {
        // The array's runtime component type is type, so the result can be cast to a matching
        // array such as String[]; an element of another type makes the store throw
        // ArrayStoreException.
        Object[] result = (Object[]) Array.newInstance(type, collection.size());
        int index = 0;
        for (Object value : collection) {
            result[index++] = value;
        }
        return result;
    }
}
