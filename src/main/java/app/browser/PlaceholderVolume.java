/*
 * A StorageInfo that reports an empty name, an empty path and a null state. Under ItemComparator
 * kind 0 it ranks after every document tree and storage volume.
 */
package app.browser;

import app.storage.StorageInfo;

public final class PlaceholderVolume implements StorageInfo {
    @Override
    public final String getName() {
        return "";
    }

    @Override
    public final String getState() {
        return null;
    }

    @Override
    public final String getPath() {
        return "";
    }
}
