package app.media;

import app.id3.FrameHeader;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The layout of a tag version: its size, its frame headers and its text frames.
 */
public abstract class TagFormat {
    /**
     * Size of the tag after its 10-byte header.
     */
    public int tagSize;

    public abstract FrameHeader readFrameHeader(ByteBuffer buffer);

    /**
     * Reads a text frame of length bytes at the reader's position; null when it is empty.
     */
    public abstract String readText(ByteSource reader, int length) throws IOException;
}
