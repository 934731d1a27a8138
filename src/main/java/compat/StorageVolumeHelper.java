package compat;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.util.List;

/**
 * StorageVolume calls of API 24 and later, kept in one class so that older API levels never load
 * them.
 */
public final class StorageVolumeHelper {

    private StorageVolumeHelper() {
    }

    public static List<StorageVolume> getStorageVolumes(StorageManager storageManager) {
        return storageManager.getStorageVolumes();
    }

    public static StorageVolume getPrimaryStorageVolume(StorageManager storageManager) {
        return storageManager.getPrimaryStorageVolume();
    }

    public static StorageVolume asStorageVolume(Object volume) {
        return (StorageVolume) volume;
    }

    public static StorageVolume fromParcelable(Parcelable volume) {
        return (StorageVolume) volume;
    }

    public static String getUuid(StorageVolume volume) {
        return volume.getUuid();
    }

    public static String getState(StorageVolume volume) {
        return volume.getState();
    }

    public static String getDescription(StorageVolume volume, Context context) {
        return volume.getDescription(context);
    }

    /**
     * The label the user or the system gave the volume (the description without a context).
     */
    public static String getUserLabel(StorageVolume volume) {
        return volume.getDescription(null);
    }

    public static boolean isPrimary(StorageVolume volume) {
        return volume.isPrimary();
    }

    public static boolean isRemovable(StorageVolume volume) {
        return volume.isRemovable();
    }

    /**
     * The intent that asks the user for access to the whole volume.
     */
    @SuppressWarnings("deprecation")
    public static Intent createOpenIntent(StorageVolume volume) {
        return volume.createAccessIntent(null);
    }
}
