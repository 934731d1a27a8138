/*
 * Callable whose kind picks one of four jobs. Kind 0 looks up a store record by name. Kind 1 wraps
 * the service's findAll result for an event name in a ResultHolder. Kind 2 returns an app instance
 * id only when analytics-storage consent is granted. Any other kind opens and mounts a file system
 * on a USB mass-storage LUN. Each constructor sets the owner type its kind needs: the first takes
 * a ServiceWrapper and a caller-chosen kind, and the other two set kind 2 and kind 3.
 */
package app.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.bits.FileSystemTypes;
import app.bits.LunDescriptor;
import app.bits.SegmentedBitSet;
import app.check.NameValidator;
import app.io.AbstractSectorFileSystem;
import app.logging.Log2;
import app.ntfs.NtfsVolume;
import app.storage.FileSystemType;
import app.usb.command.LunChannel;
import app.usb.command.LunHandle;
import archive.ChunkBuffer;
import archive.ExFatRuns;
import archive.ExFatVolume2;
import archive.FatVolume;
import fs.ext.ExtFileSystem;

import com.lorsalor.usb.mass.MassStorageInterface;
import com.lanmebex.nexususb.viewer.NexusViewerApplication;
import com.lanmebex.nexususb.viewer.R;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.logging.Level;

public final class StorageCallable implements Callable {
    /**
     * Must match the owner's runtime type. Kinds 0 and 1 cast the owner to ServiceWrapper, kind 2
     * casts it to AppMeasurementService, and kind 3 or above casts it to the application class. A
     * mismatch throws ClassCastException in call.
     */
    public final int kind;
    public final Object target;
    public final Object owner;

    public StorageCallable(ServiceWrapper owner, Object target, int kind) {
        this.kind = kind;
        this.target = target;
        this.owner = owner;
    }

    /**
     * Opens and mounts the file system of the mass storage unit. Returns null if the
     * storage is not open or its file system type is not supported.
     */
    public AbstractSectorFileSystem openFileSystem() throws IOException {
        NexusViewerApplication application = (NexusViewerApplication) this.owner;
        application.getString(R.string.usb_mass_tag);
        LunHandle handle = (LunHandle) this.target;
        final MassStorageInterface storage = handle.storage;
        if (!storage.isOpen()) {
            return null;
        }
        Log2.log(Level.INFO, "Mass", "Max Packet Size: " + storage.getMaxPacketSize());
        LunChannel channel = new LunChannel(storage, handle.lun);
        // The volume is opened read-only when either write preference is off or the LUN info's
        // flag is set.
        boolean isReadOnly = isWriteConsentMissing(application) || channel.lunInfo.isFlagged();
        LunDescriptor info = handle.info;
        int sectorSize = info.getSectorSize();
        // An unsupported type returns null rather than throwing; a type that is in SUPPORTED but
        // matches none of the branches below reaches the IOException instead.
        if (!FileSystemTypes.SUPPORTED.contains(info.getFileSystemType())) {
            return null;
        }
        FileSystemType type = info.getFileSystemType();
        AbstractSectorFileSystem fileSystem;
        // Every volume starts at byte offset = sector offset × sector size, for example 2048 × 512
        // = 1048576.
        if (type != FileSystemType.FAT32 && type != FileSystemType.FAT16) {
            if (type == FileSystemType.NTFS) {
                fileSystem = new NtfsVolume(info.getOffset() * sectorSize, sectorSize, channel, isReadOnly);
            } else if (type == FileSystemType.EXFAT) {
                ExFatVolume2 exFat = new ExFatVolume2(info.getOffset() * sectorSize, sectorSize, channel,
                        new ExFatRuns(new SegmentedBitSet()), isReadOnly);
                fileSystem = exFat;
                // Entry size and cache are set after construction but before mount runs below.
                exFat.fatEntrySize = 4;
                exFat.fatCache = new ChunkBuffer(exFat, 4096, 4);
            } else {
                if (type != FileSystemType.EXTX) {
                    throw new IOException("Unknown File Type ".concat(String.valueOf(info.getFileSystemType())));
                }
                // The ext constructor takes the sector size before the offset and gets no
                // read-only flag.
                fileSystem = new ExtFileSystem(sectorSize, info.getOffset() * sectorSize, channel);
            }
        } else {
            fileSystem = new FatVolume(info.getOffset() * sectorSize, sectorSize, channel, new SegmentedBitSet(), isReadOnly);
        }
        // A failing mount throws IOException out of call, and no volume is returned.
        fileSystem.mount();
        return fileSystem;
    }

    /**
     * Returns true if the write terms have not been accepted or writing is not enabled.
     */
    public static boolean isWriteConsentMissing(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Both keys must be true to allow writing; a missing key reads as false, so preferences
        // that were never set give true here.
        return !prefs.getBoolean("enableWriteTerms", false) ||
                !prefs.getBoolean("enableWrite", false);
    }

    @Override
    public final Object call() throws IOException {
        switch (kind) {
            case 0:
                ServiceWrapper wrapper = (ServiceWrapper) this.owner;
                wrapper.service.assertInitialized();
                MeasurementStore store = wrapper.service.store;
                AppMeasurementService.checkInitialized(store);
                return store.findByName((String) this.target);
            case 1:
                ServiceWrapper wrapper2 = (ServiceWrapper) this.owner;
                wrapper2.service.assertInitialized();
                EventParcel parcel = (EventParcel) this.target;
                return new ResultHolder(wrapper2.service.findAll(parcel.name));
            case 2:
                EventParcel param = (EventParcel) this.target;
                String name = param.name;
                // The name is validated before any consent lookup.
                NameValidator.validateName(name);
                AppMeasurementService service = (AppMeasurementService) this.owner;
                ConsentSettings consentSettings = service.getConsentSettings(name);
                ConsentType consentType = ConsentType.ANALYTICS_STORAGE;
                // Consent must be granted both in the stored settings for the name and in settings
                // built from the request's params; if either denies it, the denial is logged and
                // null is returned.
                if (!consentSettings.isConsentGranted(consentType) || !ConsentSettings.forLevel(100, param.params).isConsentGranted(consentType)) {
                    service.getLogger().events.info("Analytics storage consent denied. Returning null app instance id");
                    return null;
                }
                return service.createAppInstance(param).getAppInstanceId();
            default:
                return openFileSystem();
        }
    }

    public StorageCallable(final AppMeasurementService owner, EventParcel target) {
        this.kind = 2;
        this.target = target;
        Objects.requireNonNull(owner);
        this.owner = owner;
    }

    public StorageCallable(final LunHandle handle, NexusViewerApplication owner) {
        this.kind = 3;
        this.target = handle;
        this.owner = owner;
    }
}
