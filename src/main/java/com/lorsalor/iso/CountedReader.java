package com.lorsalor.iso;

import reading.ReadContext;

import java.io.IOException;

/**
 * Reads a big-endian 4-byte count with readInt and hands it to readBody, which subclasses
 * implement to read the rest of the object.
 */
public abstract class CountedReader implements ObjectReader {
    @Override
    public Object read(final ReadContext ctx, final BlockReader inp) throws IOException {
        final int count = inp.readInt();
        return readBody(ctx, inp, count);
    }

    public abstract Object readBody(final ReadContext ctx, final BlockReader inp, final int count) throws IOException;
}
