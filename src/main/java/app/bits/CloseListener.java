package app.bits;

/**
 * Told when a file system closes (ejected, unplugged, unmounted or closed by the app).
 */
public interface CloseListener {
    void onClose(FileSystem fileSystem);
}
