package app.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.lanmebex.nexususb.viewer.NexusViewerApplication;

import app.bits.FileSystem;

/**
 * Watches for USB drives being unplugged while their volumes are open: the volumes of a
 * detached drive (their key starts with its device name) are closed, which empties their host
 * slots. Started by the volume screens; restarted after the open devices were closed.
 */
public final class DeviceWatcher extends BroadcastReceiver {
    public final NexusViewerApplication app;
    public boolean started;

    public DeviceWatcher(NexusViewerApplication app) {
        this.app = app;
    }

    public synchronized void start() {
        if (started) return;
        started = true;
        app.registerReceiver(this, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    public synchronized void restart() {
        if (started) {
            app.unregisterReceiver(this);
            started = false;
        }
        start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (device == null) return;
        String prefix = device.getDeviceName() + ":";
        FileSystem[] slots = app.appHost.fileSystems;
        for (int i = 0; i < slots.length; i++) {
            FileSystem fileSystem = slots[i];
            if (fileSystem != null && String.valueOf(fileSystem.getIdentity()).startsWith(prefix)) {
                app.appHost.register(null, i);
                fileSystem.closeAll();
            }
        }
    }
}
