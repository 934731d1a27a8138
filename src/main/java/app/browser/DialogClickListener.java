/*
 * Dispatches dialog button presses for several dialog fragments by a fixed index chosen at
 * construction. Indexes 0 and 2 find the StorageFragment tagged "storage" in the host's parent
 * fragment manager and open either the dialog's storage volume or a mass-storage fragment for the
 * USB device in the host's arguments; index 1 and every other index open storage settings through
 * MainActivity. The host must be the fragment type its index casts to.
 */
package app.browser;

import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.lorsalor.android.fs.LorsalorStorageVolume;

import java.util.Objects;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick; 0 to 2 expect a StorageInfoDialog host, anything else a
     * ConfirmDialogFragment.
     */
    public final int index;

    public final DialogFragment host;

    public DialogClickListener(DialogFragment host, int index) {
        this.index = index;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface d, int which) {
        switch (index) {
            case 0:
                StorageInfoDialog infoDialog = (StorageInfoDialog) host;
                StorageFragment fragment0 = (StorageFragment) infoDialog.getParentFragmentManager()
                        .findFragmentByTag("storage");
                // If no fragment has the "storage" tag the press does nothing.
                if (fragment0 != null) {
                    fragment0.openVolume(new LorsalorStorageVolume(infoDialog.getStorageVolume()));
                }
                break;
            case 1:
                MainActivity activity = (MainActivity) ((StorageInfoDialog) host).requireActivity();
                activity.openStorageSettings();
                break;
            case 2:
                StorageInfoDialog infoDialog2 = (StorageInfoDialog) host;
                StorageFragment fragment =
                        (StorageFragment) infoDialog2.getParentFragmentManager().findFragmentByTag("storage");
                if (fragment != null) {
                    Bundle arguments = infoDialog2.requireArguments();
                    // requireNonNull turns a missing "device" or "usbInterface" argument into a
                    // NullPointerException instead of passing null on.
                    UsbDevice usbDevice1 = Objects.requireNonNull((UsbDevice) arguments
                            .getParcelable("device"));
                    UsbInterface usbInterface1 = Objects.requireNonNull((UsbInterface) arguments
                            .getParcelable("usbInterface"));
                    fragment.showUsbFragment(new MassStorageFragment(), usbDevice1,
                            usbInterface1);
                }
                break;
            // Reached by index 3 from ConfirmDialogFragment and by any other index not handled
            // above.
            default:
                MainActivity activity1 = (MainActivity) ((ConfirmDialogFragment) host).requireActivity();
                activity1.openStorageSettings();
        }
    }
}
