/*
 * Lists the storages of an MTP device and opens one when it is picked. onResume reuses or opens
 * the device session, records it in the shared open-devices map and fills the list with the
 * device's file systems. A device that cannot be opened closes the pane. With autoConnect set and
 * exactly one file system, that file system is opened directly instead of listed.
 */
package app.browser;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Bundle;
import android.view.View;

import java.util.Collection;
import java.util.HashMap;

import app.bits.FileSystem;
import app.mtp.MtpDeviceProxy;
import app.mtp.MtpException;
import app.tasks.StorageCallable;
import app.usb2.UsbDeviceSession;

public class MtpFragment extends UsbDeviceFragment {
    public SortedItemList adapter;

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        createLinearLayoutManager();
        recyclerView.setAdapter(adapter =
                new SortedItemList(new TypedAdapter(this, 2)));
    }

    @Override
    public final void onResume() {
        super.onResume();
        Context context = getContext();
        UsbDevice usbDevice = this.usbDevice;
        UsbInterface usbInterface = this.usbInterface;
        HashMap sessions = UsbDeviceSession.openDevices;
        // Reuse an already opened device when there is one
        MtpDeviceProxy mtpDeviceProxy = (MtpDeviceProxy) sessions.get(usbDevice);
        if (mtpDeviceProxy == null) {
            mtpDeviceProxy = new MtpDeviceProxy(context, usbDevice, usbInterface);
        }
        // open is tried once. A device still closed afterwards is dropped and not stored in the
        // map.
        if (!mtpDeviceProxy.isOpen()) {
            mtpDeviceProxy.open();
        }
        if (!mtpDeviceProxy.isOpen()) {
            mtpDeviceProxy = null;
        } else {
            sessions.put(usbDevice, mtpDeviceProxy);
        }

        if (mtpDeviceProxy != null) {
            Collection fileSystems = null;
            try {
                fileSystems = mtpDeviceProxy.getFileSystems(StorageCallable.isWriteConsentMissing(getContext()));
            } catch (MtpException e) {
                // A failed query is reported and leaves fileSystems null, which clears the list
                // below.
                onError("getFileSystems()", e);
            }

            if (fileSystems == null) {
                adapter.clear();
            } else {
                if (autoConnect && fileSystems.size() == 1) {
                    runWhenAttached((FileSystem) fileSystems.iterator().next());
                } else {
                    adapter.clear();
                    adapter.addAll(fileSystems);
                }
            }
        } else {
            closeDetailPane();
        }
    }

    @Override
    public final String getProviderTag() {
        return "mtp";
    }

    @Override
    public final void bindItem(ItemViewHolder2 holder, int position) {
        // Binding a row opens the file system at that position rather than filling the holder.
        runWhenAttached((FileSystem) adapter.items.get(position));
    }
}
