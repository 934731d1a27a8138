package app.device;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the system's USB permission dialog (Robolectric shadow of UsbManager; register it
 * with @Config(shadows = ...)): a request is answered as a user who taps "Allow" would, by granting
 * the permission and sending the app's PendingIntent with the device and EXTRA_PERMISSION_GRANTED.
 */
@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        grantPermission(device);
        Intent answer = new Intent();
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
