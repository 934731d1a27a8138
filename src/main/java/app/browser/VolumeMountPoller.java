/*
 * Polls for a newly mounted removable volume and decides whether to open it or request USB
 * permission. The constructor snapshots the UUIDs of the volumes already present, so run skips
 * those and acts on the first new removable volume in a decisive state. Each run either acts once
 * and stops, or reposts itself on the fragment's handler every 250 ms until a 2.5 s deadline. Past
 * the deadline it falls back to opening the sole removable volume.
 */
package app.browser;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageVolume;

import compat.StorageVolumeHelper;
import app.tasks.StorageCallable;
import app.usb2.UsbInterfaceItem;

import com.lorsalor.android.fs.LorsalorStorageVolume;

import java.util.HashMap;
import java.util.List;

public final class VolumeMountPoller implements Runnable {
    public final StorageFragment fragment;
    public final long deadline;
    public final UsbInterfaceItem callback;
    public final HashMap uuidMap;

    public VolumeMountPoller(StorageFragment fragmentCandidate, UsbInterfaceItem callbackCandidate) {
        this.fragment = fragmentCandidate;
        // uptimeMillis is used, so time in deep sleep does not count; at 250 ms between runs this
        // allows about ten polls after the first.
        this.deadline = SystemClock.uptimeMillis() + 2500;
        this.callback = callbackCandidate;
        // Volumes present at construction are treated as old, and run ignores them by UUID.
        this.uuidMap = LorsalorStorageVolume.getUuidMap(
                LorsalorStorageVolume.getStorageVolumeList(
                        fragmentCandidate.requireContext()));
    }

    @Override
    public final void run() {
        StorageFragment storageFragment = this.fragment;
        Context context = storageFragment.getContext();
        // Once the fragment has no context, the poll ends without acting or rescheduling.
        if (context != null) {
            List<StorageVolume> volumes =
                    LorsalorStorageVolume.getStorageVolumeList(context);
            volume_scan:
            for (StorageVolume volume : volumes) {
                StorageVolume sv = StorageVolumeHelper.asStorageVolume(volume);
                if(!StorageVolumeHelper.isRemovable(sv))
                    continue;
                String state = StorageVolumeHelper.getState(sv);
                // States not listed, such as MEDIA_CHECKING, leave the switch, and the scan moves
                // on, so a volume still being prepared leads to another poll.
                switch (state) {
                    case Environment.MEDIA_NOFS:
                    case Environment.MEDIA_UNMOUNTED:
                    case Environment.MEDIA_UNMOUNTABLE:
                    case Environment.MEDIA_BAD_REMOVAL:
                        // A volume that is present but has no usable file system goes straight to
                        // a USB permission request.
                        storageFragment.requestUsbPermission(callback);
                        return;
                    case Environment.MEDIA_MOUNTED:
                        // A UUID known at construction marks an old volume, not the one being
                        // waited for.
                        if (this.uuidMap.containsKey(StorageVolumeHelper.getUuid(sv))) {
                            continue volume_scan;
                        }
                        // A mounted volume that cannot be written is still opened when
                        // isWriteConsentMissing reports true; otherwise it leads to a permission
                        // request.
                        if (!sv.getDirectory().canWrite() && !StorageCallable.isWriteConsentMissing(context)) {
                            storageFragment.requestUsbPermission(callback);
                            return;
                        } else {
                            storageFragment.openVolume(new LorsalorStorageVolume(sv));
                            return;
                        }
                }
            }
            if (SystemClock.uptimeMillis() >= this.deadline) {
                // Deadline passed: open the single remaining removable volume,
                // otherwise fall back to requesting permission.
                for (int i = volumes.size() - 1; i >= 0; i--) {
                    StorageVolume volume = volumes.get(i);
                    if (!StorageVolumeHelper.isRemovable(StorageVolumeHelper.asStorageVolume(volume))) {
                        volumes.remove(i);
                    }
                }
                // When the state is already saved, polling ends with no action.
                if (!storageFragment.isStateSaved()) {
                    // The count includes removable volumes that were already known: with one old
                    // card and one new volume the size is 2, so permission is requested instead.
                    if (volumes.size() == 1) {
                        storageFragment.openVolume(new LorsalorStorageVolume(volumes.get(0)));
                    } else {
                        storageFragment.requestUsbPermission(callback);
                    }
                }
            } else {
                // Poll again shortly.
                storageFragment.handler.postDelayed(this, 250L);
            }
        }
    }
}
