package com.lorsalor.iso;

import reading.ReadContext;

import java.io.IOException;

/**
 * A reader which reads an object from a BlockReader.
 */
public interface ObjectReader extends Element {
    Object read(ReadContext context, BlockReader reader) throws IOException;
}
