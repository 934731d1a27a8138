/*
 * A broadcast receiver with two roles chosen by kind. For kind 0, an action listed in
 * StorageFragment.mountActions reloads the fragment's storage volumes, and any other action
 * rescans USB devices. Other kinds handle the app's USB permission broadcast and, once permission
 * for the device is confirmed, queue a BackgroundTask on the fragment's task queue.
 */
package app.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class StorageReceiver extends BroadcastReceiver {
    // 0: storage mount events, otherwise USB permission results
    public final int kind;
    public final StorageFragment fragment;
    public StorageReceiver(StorageFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                if (StorageFragment.mountActions.contains(intent.getAction())) {
                    fragment.loadStorageVolumes();
                } else {
                    fragment.scanUsbDevices();
                }
                return;
            default:
                if ("com.lorsalor.explorer.USB_PERMISSION".equals(intent.getAction())) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // Permission is checked through UsbManager rather than read from the
                        // intent, so a denied request or a missing device extra queues nothing.
                        if (device != null && ((UsbManager) context.getSystemService(Context.USB_SERVICE)).hasPermission(device)) {
                            // The receiver, device and intent travel with the task.
                            fragment.taskQueue.execute(new BackgroundTask(this,
                                    device, intent, 4));
                        }
                    }
                }
        }
    }
}
