/*
 * Wraps a byte array in a read-only ByteBuffer inside a ReadContext built from the tag, the
 * constant 5 and the size, and reports a size 16 larger than the base.
 */
package com.lorsalor.iso;

import reading.ReadContext;

import java.nio.ByteBuffer;

public final class BufferEntry extends ReadContext {
    public final ByteBuffer readOnlyBuffer;

    public BufferEntry(Number bufferSize, int tag, byte[] bytes) {
        super(tag, 2 + 3, bufferSize);
        readOnlyBuffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer();
    }

    @Override
    public final int getSize(boolean full) {
        return super.getSize(full) + 16;
    }
}
