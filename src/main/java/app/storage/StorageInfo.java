/*
 * Describes a storage volume by its name, path and state string.
 */
package app.storage;

public interface StorageInfo {
    String getName();
    String getPath();
    String getState();
}
