package app.handles;

/**
 * An open stream of a file system entry (a file's data or a directory's index).
 */
public interface FileHandle {
    boolean isDirectory();
}
