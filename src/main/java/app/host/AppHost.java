package app.host;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import java.util.ArrayList;

import app.bits.CloseListener;
import app.bits.FileSystem;
import app.common.HotSpot;
import app.io.AbstractSectorFileSystem;
import app.usb2.UsbDeviceSession;

/**
 * The app's slots of open volumes: slot 0 is the volume being browsed, slot 1 the second pane's.
 * The USB devices opened for them are kept beside, so that a change of USB driver can close
 * them. The Application starts with this placeholder and replaces it by a LiveAppHost.
 */
public class AppHost {
    public static final int SLOTS = 2;

    public final NexusViewerApplication app;
    public final HotSpot config;
    /** Told when a volume in a slot closes. */
    public final ArrayList<CloseListener> listeners = new ArrayList<>();
    public final FileSystem[] fileSystems = new FileSystem[SLOTS];
    public final UsbDeviceSession[] devices = new UsbDeviceSession[SLOTS];

    public AppHost(NexusViewerApplication app, HotSpot config) {
        this.app = app;
        this.config = config;
    }

    /** Puts the volume (or null) in the slot, and beside it the USB drive it is read from. */
    public void register(FileSystem fileSystem, int slot) {
        fileSystems[slot] = fileSystem;
        devices[slot] = fileSystem instanceof AbstractSectorFileSystem
                ? ((AbstractSectorFileSystem) fileSystem).device.storage.context : null;
    }

    public FileSystem getFileSystem(int slot) {
        return slot >= 0 && slot < SLOTS ? fileSystems[slot] : null;
    }

    public FileSystem getDevice(int slot) {
        return getFileSystem(slot);
    }

    public void setDevice(FileSystem fileSystem, int slot) {
        register(fileSystem, slot);
    }
}
