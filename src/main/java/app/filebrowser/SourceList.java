/*
 * Holds a fixed list of media entries with their file system and hands both out through
 * FileSource.
 */
package app.filebrowser;

import app.bits.FileSystem;

import app.media2.MediaEntry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class SourceList implements FileSource {
    public final List items;
    public final FileSystem fileSystem;

    public SourceList(MediaEntry file, FileSystem fileSystem) {
        // A single entry is wrapped in an immutable one-element list.
        this(Collections.singletonList(file), fileSystem);
    }

    public SourceList(List items, FileSystem fileSystem) {
        this.items = items;
        this.fileSystem = fileSystem;
    }

    @Override
    public Collection getItems() {
        // Returns the stored list itself, not a copy.
        return items;
    }

    @Override
    public FileSystem getFileSystem() {
        return fileSystem;
    }
}
