package app.mount;

import app.volumes.BaseVolume;

/**
 * One mount of the device: source, mount path and file system type.
 */
public final class MountPoint extends BaseVolume {
    public MountPoint(String device, String path, String type) {
        super(device, path, type);
    }
}
