/*
 * Base for fragments that work with one USB device interface taken from the arguments. It listens
 * for device detach only between onResume and onPause, and on each resume checks that the device
 * and a matching interface are still present, closing the detail pane otherwise. A file system
 * built by a subclass is handed to MainActivity by runWhenAttached, and the dialog hooks offer
 * only a cancel action.
 */
package app.browser;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashSet;

import app.bits.FileSystem;
import app.colors.StorageReceiver;
import app.prefs.PrefsUtil;

public abstract class UsbDeviceFragment extends BaseMediaFragment
        implements DialogActionsProvider {

    public UsbDevice usbDevice;
    public UsbInterface usbInterface;
    /**
     * True only on a fresh creation when the connectAutomatically preference, defaulting to
     * R.bool.connect_default, is set; a restored fragment and any stopped one have it false.
     */
    public boolean autoConnect;
    /**
     * Registered in onResume and unregistered in onPause.
     */
    public final StorageReceiver detachReceiver = new StorageReceiver(1, this);


    /**
     * Hands an opened file system to the activity; when the fragment is no longer attached there
     * is no activity to take it, so it is closed instead. The parent fragment is read before the
     * detail pane closes and passed along.
     */
    public final void runWhenAttached(FileSystem fileSystem) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) {
            fileSystem.closeAll();
            return;
        }
        Fragment parentFragment = getParentFragment();
        closeDetailPane();
        activity.openVolume(fileSystem, parentFragment);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        usbDevice = args == null ? null : (UsbDevice) args.getParcelable("device");
        usbInterface = (UsbInterface) args.getParcelable("usbInterface");
        boolean connect;
        // savedInstanceState is null only on first creation, so recreation after a configuration
        // change does not auto-connect again.
        if (savedInstanceState == null) {
            Context context = getContext();
            HashSet<?> itemSet = StorageFragment.badStates;
            connect = PrefsUtil.getSharedPreferences(context).getBoolean("connectAutomatically",
                    context.getResources().getBoolean(R.bool.connect_default));
        } else {
            connect = false;
        }
        autoConnect = connect;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver only listens while the
        // fragment is started.
        requireContext().unregisterReceiver(detachReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        requireContext().registerReceiver(detachReceiver,
                new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        Context context = requireContext();

        UsbDevice usbDevice1 = usbDevice;
        UsbInterface usbInterface = this.usbInterface;

        // Leave when the device or its interface is no longer attached
        UsbDevice device =
                ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList()
                        .get(usbDevice1.getDeviceName());
        // An interface counts as present when both its id and interface class match the saved one;
        // a device missing from the list leaves found false.
        boolean found = false;
        if (device != null)
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                if (iface.getId() == usbInterface.getId() &&
                        iface.getInterfaceClass() == usbInterface.getInterfaceClass()) {
                    found = true;
                    break;
                }
            }
        if (!found) {
            closeDetailPane();
        }
    }

    /**
     * A single cancel action with id 0.
     */
    @Override
    public final DialogAction[] getButtons(Context context) {
        return new DialogAction[]{new DialogAction(0, context.getString(android.R.string.cancel))};
    }

    @Override
    public String getProviderTag() {
        return getTag();
    }

    /**
     * Cancels the dialog as soon as it is attached.
     */
    @Override
    public final void setDialog(ActionDialogFragment dialog) {
        dialog.requireDialog().cancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        requireActivity().setTitle(R.string.connect);
    }

    /**
     * Replaces the title set in onStart and clears autoConnect so a later start does not connect
     * on its own.
     */
    @Override
    public final void onStop() {
        super.onStop();
        requireActivity().setTitle(R.string.connect_usb_storage);
        autoConnect = false;
    }
}
