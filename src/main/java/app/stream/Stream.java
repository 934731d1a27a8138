package app.stream;

import archive.EntryWriter;

import java.io.IOException;

/**
 * Gives a file being written the clusters it needs for a new length.
 */
public interface Stream {
    void resize(EntryWriter writer, long length) throws IOException;
}
