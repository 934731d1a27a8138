/*
 * Runs one of three unrelated jobs chosen by taskKind, each taking its inputs from the four
 * untyped constructor arguments. Kind 0 hands an event to a registered transport backend and
 * reports the outcome to a callback. Kind 1 opens USB mass-storage access for a device interface
 * and then either attaches a scanner to a listener or reports no result. Any other kind writes
 * user metadata, custom keys and rollout state to per-session files. The argument order the caller
 * used must match the casts in the chosen branch, or run fails with a ClassCastException.
 */
package app.usb;

import app.common.IoUtils;
import app.filebrowser.ScanListener;
import app.metadata.MetaDataStore;
import app.metadata.MetadataJson;
import app.usb.command.BulkMassStorage;
import app.usb.command.DeviceScanner;
import app.usb.command.UsbMassDevice;
import app.usb.command.UsbMassStorage;
import app.usb2.UsbDeviceSession;
import app.user.UserMetadata;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.lanmebex.nexususb.viewer.R;
import com.lorsalor.usb.mass.MassStorageInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {

    public final Object thirdArg;
    public final Object fourthArg;
    public final Object firstArg;
    public final Object secondArg;

    public final int taskKind;

    public TaskRunnable(Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, int taskKind) {
        this.taskKind = taskKind;

        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    @Override
    public void run() {
        switch (taskKind) {
            // Kind 0 arguments, in order: Attribute, TransportContext, TransportScheduleCallback,
            // EventInternal.
            case 0: {
                Attribute attribute = (Attribute) this.firstArg;
                TransportContext stats = (TransportContext) this.secondArg;
                String name = stats.getBackendName();
                TransportScheduleCallback future = (TransportScheduleCallback) this.thirdArg;
                EventInternal request = (EventInternal) this.fourthArg;

                Logger LOG = Attribute.LOGGER;
                try {
                    TransportBackend backend = attribute.backendRegistry.get(name);
                    // An unknown backend name is reported to the callback as an
                    // IllegalArgumentException rather than thrown.
                    if (backend == null) {
                        String format = "Transport backend '" + name + "' is not registered";
                        LOG.warning(format);
                        future.onSchedule(new IllegalArgumentException(format));
                        return;
                    }

                    // The backend decorates the event before scheduling; a failure there reaches
                    // the catch below.
                    EventInternal commitToken = backend.decorate(request);

                    SynchronizationGuard scheduler = attribute.guard;
                    // ScheduleTask receives the decorated event, not the original request.
                    ScheduleTask task = new ScheduleTask(attribute, stats, commitToken, 0);
                    scheduler.runCriticalSection(task);
                    // Success is reported only after runCriticalSection has returned.
                    future.onSchedule(null);
                } catch (Exception e) {
                    // Any exception from the lookup, the decoration or the critical section is
                    // logged and passed to the callback.
                    LOG.warning("Error scheduling event " + e.getMessage());
                    future.onSchedule(e);
                }

                break;
            }
            // Kind 1 arguments, in order: ScanListener, Context, UsbDevice, UsbInterface.
            case 1:
                final ScanListener scanListener = (ScanListener) this.firstArg;
                Context context = (Context) this.secondArg;
                final UsbDevice device = (UsbDevice) this.thirdArg;
                final UsbInterface usbInterface = (UsbInterface) this.fourthArg;

                MassStorageInterface massStorage = null;
                int[] codes = UsbMassDevice.noMaxLunList;
                // A device already registered in UsbDeviceSession.openDevices is reused; otherwise
                // a new one is built for this context.
                UsbMassDevice massDevice = (UsbMassDevice) UsbDeviceSession.openDevices.get(device);
                if (massDevice == null) {
                    massDevice = new UsbMassDevice(context, device);
                }
                CopyOnWriteArrayList<MassStorageInterface> storageList = massDevice.listeners;

                // open may fail, so isOpen is checked again; if the device stays closed,
                // massStorage remains null and the listener gets a null result.
                if (!massDevice.isOpen()) {
                    massDevice.open();
                }

                if (massDevice.isOpen()) {
                    HashMap<Integer, MassStorageInterface> map = massDevice.cache;
                    // Storage objects are cached by interface id, so a repeat request for the same
                    // interface skips creation and openInterface.
                    massStorage = map.get(usbInterface.getId());

                    if (massStorage == null) {
                        Context context2 = massDevice.context;

                        // Protocol 98 is the one the log names UAS; it is used only from API 28,
                        // and older versions get no storage for this interface.
                        if (usbInterface.getInterfaceProtocol() == 98) {
                            if (Build.VERSION.SDK_INT >= 28) {
                                Logger.getLogger("Mass").log(Level.INFO, "Connecting using UAS");
                                massStorage = new BulkMassStorage(massDevice, usbInterface, massDevice.connection);
                            } else {
                                Logger.getLogger("Mass").log(Level.SEVERE, "UAS Not Supported before Android P");
                                massStorage = null;
                            }
                        } else {
                            // Other protocols use the driver name stored under the usbDriver
                            // preference, or the default string resource.
                            String usbType = PreferenceManager.getDefaultSharedPreferences(context2)
                                .getString("usbDriver", context2.getString(R.string.usb_driver_default));

                            Logger.getLogger("Mass").log(Level.INFO, "Connecting using " + usbType);
                            massStorage = new UsbMassStorage(massDevice, usbInterface, massDevice.connection, usbType);
                        }

                        // openInterface must return 0 for the storage to be kept; any other result
                        // drops it without caching.
                        if (massStorage != null && massStorage.openInterface() == 0) {
                            storageList.add(massStorage);
                            map.put(usbInterface.getId(), massStorage);
                        } else {
                            massStorage = null;
                        }
                    }

                    // The device stays registered while it holds this storage or any earlier one;
                    // a device left with none is closed.
                    if (massStorage != null || !storageList.isEmpty()) {
                        HashMap<UsbDevice, UsbMassDevice> deviceMap = UsbDeviceSession.openDevices;
                        deviceMap.put(device, massDevice);
                    } else {
                        massDevice.close();
                    }
                }

                // On success a DeviceScanner built with the application context is stored on the
                // listener; otherwise the listener's callback gets null.
                if (massStorage != null) {
                    Context context3 = context.getApplicationContext();
                    DeviceScanner task = new DeviceScanner(context3, massStorage, scanListener, scanListener.handler);
                    scanListener.scanner = task;
                } else {
                    scanListener.callback.onResult(null);
                }

                break;
            // Default-kind arguments, in order: UserMetadata, session id string, map of changed
            // keys, list of rollout entries.
            default:
                UserMetadata notification = (UserMetadata) this.firstArg;
                String accountId = (String) this.secondArg;
                Map<String, Object> deltaEntries = (Map<String, Object>) this.thirdArg;
                List rolloutsEntries = (List) this.fourthArg;

                MetaDataStore profile = (MetaDataStore) notification.metaDataStore;
                AtomicMarkableReference<String> userReference = (AtomicMarkableReference<String>) notification.userIdReference;
                String userId = userReference.getReference();
                // The user id file is written only when a user id is set; write errors are ignored
                // and the writer is closed quietly.
                if (userId != null) {
                    File configDir = profile.fileStore.getSessionFile(accountId, "user-data");
                    BufferedWriter writer = null;
                    try {
                        JSONObject json = new MetadataJson();
                        json.put("userId", userReference.getReference());
                        String str = json.toString();
                        FileOutputStream stream = new FileOutputStream(configDir);
                        writer = new BufferedWriter(new OutputStreamWriter(stream, MetaDataStore.CHARSET));
                        writer.write(str);
                        writer.flush();
                    } catch (Exception e) {
                    } finally {
                        IoUtils.closeQuietly(writer);
                    }
                }

                Object configMap = deltaEntries;
                // An empty change map skips writeKeys entirely.
                if (!((Map<?, ?>) configMap).isEmpty()) {
                    profile.writeKeys(accountId, deltaEntries, false);
                }

                List rolloutState = rolloutsEntries;
                // Rollout state is written only when the list has entries; an empty list leaves
                // any existing file untouched.
                if (!rolloutState.isEmpty()) {
                    File persistenceFile = profile.fileStore.getSessionFile(accountId, "rollouts-state");

                    if (rolloutState.isEmpty()) {
                        if (persistenceFile.exists() && persistenceFile.delete()) {
                            persistenceFile.getAbsolutePath();
                        }
                        return;
                    }

                    BufferedWriter writer = null;
                    try {
                        String content = MetaDataStore.toJson(rolloutState);
                        FileOutputStream stream = new FileOutputStream(persistenceFile);
                        writer = new BufferedWriter(new OutputStreamWriter(stream, MetaDataStore.CHARSET));
                        writer.write(content);
                        writer.flush();
                    } catch (Exception e) {
                        // On a failed write the file is handed to deleteSafely rather than left as
                        // written.
                        MetaDataStore.deleteSafely(persistenceFile);
                    } finally {
                        IoUtils.closeQuietly(writer);
                    }
                }
        }
    }
}
