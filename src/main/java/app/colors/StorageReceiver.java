/*
 * Broadcast receiver whose reaction is chosen by kind, with the owner cast back to the type that
 * kind expects. Kind 0 closes a SafFileSystem when its base path is unmounted, and kind 1 closes a
 * UsbDeviceFragment's detail pane when the intent's device matches. Kind 2 dispatches two
 * measurement actions for an r0_2 owner, kind 3 calls h on its owner, and any other kind closes a
 * UsbDeviceSession whose device matches. Kind and owner must be passed together, since a mismatch
 * fails with ClassCastException.
 */
package app.colors;

import E1.E_2;

import app.browser.UsbDeviceFragment;
import app.logging.Log2;
import app.usb2.UsbDeviceSession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.net.Uri;

import com.google.android.gms.internal.measurement.O3;

import app.tasks.V_2;
import app.tasks.p0_2;
import app.tasks.r0_2;

import java.util.logging.Level;

public final  class StorageReceiver  extends BroadcastReceiver {
    public final  int kind;
    public final  Object owner;

    /**
     * General constructor; the caller picks the kind and must pass the matching owner.
     */
    public StorageReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override // android.content.BroadcastReceiver
    public final  void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                SafFileSystem fileSystem = (SafFileSystem) this.owner;
                if (intent != null) {
                    Uri data = intent.getData();
                    if (data != null) {
                        String path = data.getPath();
                        // Only an exact match between the unmounted path and the base file's
                        // absolute path closes the file system; a null intent, null data or
                        // another volume is ignored.
                        if (fileSystem.baseFile.getAbsolutePath().equals(path)) {
                            fileSystem.closeAll();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                UsbDeviceFragment fragment = (UsbDeviceFragment) this.owner;
                // equals is called on the fragment's own device, so a missing extra simply fails
                // to match.
                if (fragment.usbDevice.equals(intent.getParcelableExtra("device"))) {
                    fragment.closeDetailPane();
                    return;
                }
                return;
            case 2:
                r0_2 service = (r0_2) this.owner;
                // Null intents and null actions are logged and otherwise ignored.
                if (intent == null) {
                    V_2 logger = service.y;
                    r0_2.j(logger);
                    logger.B.a("App receiver called with null intent");
                    return;
                }
                String action = intent.getAction();
                if (action == null) {
                    V_2 logger = service.y;
                    r0_2.j(logger);
                    logger.B.a("App receiver called with null action");
                    return;
                }
                int actionIndex = -1;
                // A hash comparison narrows the action and equals confirms it, giving 0 for
                // triggers and 1 for batches; any other action stays at -1.
                int hashCode = action.hashCode();
                if (hashCode != -1928239649) {
                    if (hashCode == 1279883384 && action.equals("com.google.android.gms.measurement.BATCHES_AVAILABLE")) {
                        actionIndex = 1;
                    }
                } else if (action.equals("com.google.android.gms.measurement.TRIGGERS_AVAILABLE")) {
                    actionIndex = 0;
                }
                if (actionIndex == 0) {
                    O3.a();
                    // The triggers task is queued only when service.w.y returns true; otherwise
                    // the broadcast is dropped without logging.
                    if (service.w.y(null, d1.E_2.R0)) {
                        V_2 logger = service.y;
                        r0_2.j(logger);
                        logger.G.a("App receiver notified triggers are available");
                        p0_2 worker = service.z;
                        r0_2.j(worker);
                        // The two branches hand different objects to the task: the triggers branch
                        // passes the r0_2 owner, and the batches branch passes this receiver.
                        worker.x(new E_2(19, service));
                        return;
                    }
                    return;
                } else if (actionIndex != 1) {
                    V_2 logger = service.y;
                    r0_2.j(logger);
                    logger.B.a("App receiver called with unknown action");
                    return;
                } else {
                    V_2 logger = service.y;
                    r0_2.j(logger);
                    logger.G.a("[sgtm] App Receiver notified batches are available");
                    p0_2 worker = service.z;
                    r0_2.j(worker);
                    worker.x(new E_2(18, this));
                    return;
                }
            case 3:
                ((androidx.fragment.app.g_2) this.owner).h();
                return;
            default:
                // Any kind not listed above treats the owner as a UsbDeviceSession, which logs a
                // detach event and closes only when the intent's device equals its own.
                UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                UsbDeviceSession session = (UsbDeviceSession) this.owner;
                if (device.equals(session.device)) {
                    Log2.logEvent(Level.INFO, Log2.DEVICE_DETACHED);
                    session.close();
                    return;
                }
                return;
        }
    }

    /**
     * Kind 2 has its own constructor that takes the r0_2 owner.
     */
    public StorageReceiver(r0_2 service) {
        super();
        this.kind = 2;
        this.owner = service;
    }
}
