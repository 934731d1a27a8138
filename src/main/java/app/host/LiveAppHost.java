package app.host;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import app.bits.CloseListener;
import app.bits.FileSystem;
import app.common.HotSpot;

/**
 * The running app's host: it listens to each volume it holds, and when one closes (ejected,
 * unplugged) its slot is emptied and the host's listeners are told.
 */
public final class LiveAppHost extends AppHost implements CloseListener {

    public LiveAppHost(NexusViewerApplication app, HotSpot config) {
        super(app, config);
    }

    @Override
    public void register(FileSystem fileSystem, int slot) {
        FileSystem old = fileSystems[slot];
        if (old == fileSystem) return;
        super.register(fileSystem, slot);
        // A volume still held in the other slot (both panes) stays listened to.
        if (old != null && fileSystems[1 - slot] != old) old.removeListener(this);
        if (fileSystem != null) fileSystem.addListener(this);
    }

    @Override
    public void onClose(FileSystem fileSystem) {
        for (int i = 0; i < fileSystems.length; i++) {
            if (fileSystems[i] == fileSystem) fileSystems[i] = null;
        }
        for (CloseListener listener : listeners.toArray(new CloseListener[0])) {
            listener.onClose(fileSystem);
        }
    }
}
