/*
 * Scans one USB mass-storage interface on an executor thread for logical units and partitions, and
 * reports the handles to a ScanListener. run waits for a listener and then makes passes over luns.
 * A handle whose state is -1 is expanded into one clone per extra unit, a handle without a unit is
 * probed by scanLun, and a found unit's partitions are spread over clones by scanPartitions. A
 * handle with openCount below 200 and retries left, or whose unit reports an error, is retried
 * every 500 ms. The loop ends when no such handle remains or running is cleared.
 */
package app.usb.command;

import app.tasks.Analytics;
import app.filebrowser.ScanListener;
import app.bits.LunDescriptor;
import app.bits.PartitionException;
import app.bits.PartitionParser;
import ntfs.log.LogPage;
import app.usb2.UsbException;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;

import com.lorsalor.usb.mass.MassStorageInterface;
import com.lanmebex.nexususb.viewer.R;

import app.logging.Log2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

public final class DeviceScanner implements Runnable {
    /**
     * Format pattern that Log2.logFormat receives for partition lines and for parse failures.
     */
    public static final byte[] MESSAGE_BYTES = {5, -53, 39, -34, 60, -34, 60, -59, 59};
    public final Context context;
    public final MassStorageInterface massStorage;
    /**
     * Starts with one handle for the whole interface; expandLuns and scanPartitions append more.
     */
    public final ArrayList luns;
    /**
     * Cleared by run once no handle needs another pass.
     */
    public volatile boolean running = true;
    public volatile Thread thread;
    /**
     * While null, run waits on this scanner's monitor before a pass.
     */
    public volatile ScanListener listener;

    public DeviceScanner(Context context, MassStorageInterface massStorage,
                         ScanListener listener, Executor executor) {
        this.context = context;
        this.listener = listener;
        this.massStorage = massStorage;
        luns = new ArrayList();
        luns.add(new LunHandle(massStorage));
        try {
            // A rejected task is swallowed, and then no scan ever runs.
            executor.execute(this);
        } catch (RejectedExecutionException ignored) { }
    }

    /**
     * Makes the given handle LUN 0 and returns a clone for each further unit: a max LUN of 2 gives
     * clones with state 1 and 2, which scanLun passes to createDevice. The retryCount of 20 bounds
     * how many failures logError allows.
     */
    public static List expandLuns(LunHandle lunHandle)
            throws IOException {
        MassStorageInterface storage = lunHandle.storage;
        byte maxLun;
        // The max LUN is read once and cached on the interface
        synchronized (storage) {
            // -1 marks a max LUN not yet read; when readAlternateSetting differs from the
            // interface's own setting, setInterface is called before the request.
            if (storage.maxLun == -1) {
                if (storage.readAlternateSetting() != storage.usbInterface.getAlternateSetting()) {
                    storage.connection.setInterface(storage.usbInterface);
                }
                storage.maxLun = storage.readMaxLun();
                Log2.logFormat(Level.FINE, MassStorageInterface.PATTERN_BYTES,
                        Integer.toString(storage.maxLun));
            }
            maxLun = storage.maxLun;
        }
        lunHandle.state = 0;
        lunHandle.retryCount = 20;
        // Check single-LUN device
        if (maxLun == 0) {
            return Collections.EMPTY_LIST;
        }
        ArrayList handles = new ArrayList(maxLun);
        for (byte i = 1; i <= maxLun; ++i) {
            LunHandle childHandle = lunHandle.clone();
            childHandle.state = i;
            handles.add(childHandle);
        }
        return handles;
    }

    /**
     * openCount 100 stays below 200, so the handle remains eligible, and each call uses one retry,
     * so the handle stops being retried once retryCount reaches 0.
     */
    public static void logError(String description,
                                 LunHandle handle, IOException e) {
        Log2.logThrown(Level.SEVERE, description, null, e);
        handle.openCount = 100;
        handle.name = e.toString();
        --handle.retryCount;
    }

    /**
     * Returns false only when createDevice yields null, which makes run remove and release the
     * handle. openCount 200 (invalid request) ends retries, 102 (no blocks) keeps them, and a
     * usable unit is stored with three retries left.
     */
    public static boolean scanLun(LunHandle lunHandle)
            throws IOException {
        try {
            Lun lun = lunHandle.storage.createDevice(lunHandle.state);
            if (lun == null) {
                lunHandle.retryCount = 0;
                return false;
            }
            // Compared before the handle is updated, so the INFO line is written only for a unit
            // other than the one already held.
            boolean sameLun = lun.equals(lunHandle.lun);
            if (lun.isInvalidRequest()) {
                lunHandle.openCount = 200;
            } else if (lun.getBlockCount() <= 0) {
                lunHandle.openCount = 102;
            } else {
                lunHandle.lun = lun;
                lunHandle.retryCount = 3;
            }
            if (Log2.isLoggable(Level.INFO) && !sameLun) {
                Log2.logFormat(Level.INFO, Log2.FORMAT, Byte.toString(lun.type),
                        Long.toHexString(lun.getBlockCount()),
                        Integer.toHexString(lun.getBlockSize()));
            }
            return true;
        } catch (SenseException e) {
            boolean loggable = Log2.isLoggable(Level.FINE);
            LogPage senseData = e.sense;
            if (loggable) {
                Log2.log(Level.FINE, "SenseData: " + senseData);
            }
            // In fixed-format sense data, the low four bits of byte 2 are the sense key and byte
            // 12 is the additional sense code.
            ByteBuffer buffer = senseData.buffer;
            // Sense key NOT READY with ASC 0x3A: no medium present
            if ((buffer.get(2) & 0xf) == 2 && (buffer.get(12) & 0xff) == 58) {
                // With openCount 1 and no unit, run prunes duplicates of this handle at once if it
                // held a unit, and rescans it on the next pass.
                lunHandle.openCount = 1;
                lunHandle.lun = null;
                lunHandle.info = null;
                return true;
            }
            // Anything other than NOT READY or UNIT ATTENTION is passed on
            if ((buffer.get(2) & 0xf) != 2 && (buffer.get(2) & 0xf) != 6) {
                throw e;
            }
            // Other NOT READY or UNIT ATTENTION cases leave the handle for the next pass.
            lunHandle.openCount = 102;
            return true;
        }
    }

    /**
     * The LunChannel is closed on every path. The first partition stays on this handle and each
     * further one goes to a clone: three partitions give the handle partitions[0] and return two
     * clones. openCount ends at 1000, 201 or 204, all at least 200, so run stops retrying the
     * handle.
     */
    public final List scanPartitions(LunHandle lunHandle) throws IOException {
        List list;
        Lun lun = lunHandle.lun;
        context.getString(R.string.usb_mass_tag);
        LunChannel channel = new LunChannel(lunHandle.storage, lun);
        try {
            LunDescriptor[] partitions =
                    PartitionParser.parse(channel, (short) lun.getBlockSize());
            if (partitions.length == 0) {
                lunHandle.openCount = 201;
                return Collections.EMPTY_LIST;
            }
            if (!Log2.threshold.equals(Level.OFF)) {
                for (LunDescriptor partition : partitions) {
                    Log2.logFormat(Level.INFO, MESSAGE_BYTES, partition.getName(),
                            Long.toHexString(partition.getOffset()),
                            Long.toHexString(partition.getSectorCount()),
                            partition.getType().toString());
                }
            }
            lunHandle.info = partitions[0];
            lunHandle.openCount = 1000;
            // A single partition stays on this handle
            if (partitions.length == 1) {
                return Collections.EMPTY_LIST;
            }
            ArrayList list0 =
                    new ArrayList(partitions.length - 1);
            for (int i = 1; i < partitions.length; ++i) {
                LunHandle childHandle = lunHandle.clone();
                childHandle.info = partitions[i];
                list0.add(childHandle);
            }
            return list0;
        } catch (PartitionException e) {
            lunHandle.openCount = 204;
            Log2.logFormat(Level.INFO, MESSAGE_BYTES,
                    lunHandle.lun.toString(), e.toString());
            list =  Collections.EMPTY_LIST;
        } finally {
            channel.close();
        }
        return list;
    }

    /**
     * Keeps the first handle equal to the given one, removes and releases each later one, and
     * returns the kept index, or Integer.MIN_VALUE if none matches. run assigns the result to its
     * own index, so its next step resumes after the kept entry.
     */
    public final int removeDuplicateLuns(LunHandle lunHandle) {
        int foundIndex = Integer.MIN_VALUE;
        for (int i = 0; i < luns.size(); i++) {
            LunHandle scanLun = (LunHandle) luns.get(i);
            if (lunHandle.equals(scanLun)) {
                if (foundIndex == Integer.MIN_VALUE) {
                    foundIndex = i;
                } else {
                    scanLun = (LunHandle) luns.remove(i);
                    scanLun.release();
                    --i;
                }
            }
        }
        return foundIndex;
    }

    @Override
    public void run() {
        thread = Thread.currentThread();
        // Optional delay before the first scan, taken from the preferences
        String delayString = PreferenceManager.
                getDefaultSharedPreferences(context).
                getString("connectDelay",
                        context.getString(R.string.connect_delay_default));
        int delay;
        if (Log2.isLoggable(Level.INFO)) {
            Log2.log(Level.INFO, "Device Scan", delayString);
            UsbDevice device =
                    massStorage.context.device;
            Analytics.getInstance().track("Device Info", Integer.toHexString(
                    device.getVendorId()) + " " +
                    Integer.toHexString(device.getProductId()) + " " +
                    device.getProductName());
        }
        // A value that is not an integer counts as 0; "1500" pauses 1.5 seconds before the first
        // pass, and an interrupt just ends the pause early.
        try {
            delay = Integer.valueOf(delayString);
        } catch (NumberFormatException ignored) {
            delay = 0;
        }
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) { }
        }
        for (boolean scanMessages = true ;;) {
            if (scanMessages && running) {
                // updated starts true when no listener was set, so after the wait the first pass
                // reports the list even if nothing changed.
                boolean updated = listener == null;
                if (updated) {
                    synchronized (this) {
                        try {
                            if (listener == null) {
                                // Returns only on notify or interrupt; an interrupt restarts the
                                // pass, which checks the listener again.
                                wait(0);
                            }
                        } catch (InterruptedException ie) {
                            scanMessages = true;
                            continue;
                        }
                    }
                }
                boolean waitForEject = false;
                // The size is read on each step, so handles appended during this pass are scanned
                // in the same pass.
                for (int i = 0; running && i < luns.size(); i++) {
                    LunHandle lunHandle = (LunHandle) luns.get(i);
                    Lun lun = lunHandle.lun;
                    boolean error = lun != null && lun.isError();
                    if ((lunHandle.openCount < 200 &&
                            lunHandle.retryCount > 0) || error) {
                        waitForEject |= error;
                        // expandLuns sets state to 0, so each handle is expanded once.
                        if (lunHandle.state == -1) {
                            try {
                                luns.addAll(expandLuns(lunHandle));
                                updated = true;
                            } catch (IOException e) {
                                UsbDevice device = lunHandle.storage.
                                        context.device;
                                logError("getMaxLuns() failed: " +
                                                Integer.toHexString(device.getProductId()) +
                                                " " +
                                                Integer.toHexString(device.getVendorId()),
                                        lunHandle, e);
                                // 202 overrides the 100 that logError writes, so a failed max-LUN
                                // read is not retried.
                                lunHandle.openCount = 202;
                                updated = true;
                                continue;
                            }
                        }
                        lun = lunHandle.lun;
                        if (lun == null || error) {
                            try {
                                // Stepping i back keeps the handle that moves into this slot from
                                // being skipped.
                                if (!scanLun(lunHandle)) {
                                    ((LunHandle) luns.remove(i--)).release();
                                    continue;
                                }
                            } catch (IOException e) {
                                logError("Scan LUs failed", lunHandle, e);
                                continue;
                            }
                            // The unit went away, for example because no medium is present;
                            // duplicates are pruned only when a unit was held before.
                            if (lunHandle.lun == null) {
                                if (lun != null) {
                                    i = removeDuplicateLuns(lunHandle);
                                    updated = true;
                                }
                                continue;
                            }
                            if (!lunHandle.lun.equals(lun)) {
                                i = removeDuplicateLuns(lunHandle);
                                updated = true;
                            }
                        }
                        if (lunHandle.info != null) {
                            continue;
                        }
                        try {
                            luns.addAll(scanPartitions(lunHandle));
                        } catch (IOException e) {
                            logError("Scan Partitions failed", lunHandle, e);
                        }
                        // The list is reported as changed even when the partition scan fails.
                        updated = true;
                    }
                }
                boolean waitingForReinsertion = false;
                for (Object luns0 : luns) {
                    LunHandle lunHandle = (LunHandle) luns0;
                    if (lunHandle.openCount < 200 &&
                            lunHandle.retryCount > 0) {
                        waitingForReinsertion = true;
                        break;
                    }
                }
                ScanListener currentListener = listener;
                if (currentListener != null && running && updated) {
                    // The listener gets a snapshot, so later passes do not change the list it
                    // holds.
                    ArrayList lunsCopy = new ArrayList(luns);
                    currentListener.callback.onLunsChanged(lunsCopy);
                }
                if (waitingForReinsertion || waitForEject) {
                    scanMessages = true;
                    try {
                        // Polls every 500 ms; an interrupt only shortens the wait.
                        Thread.sleep(500);
                    } catch (InterruptedException ember) { }
                    continue;
                }
                running = false;
            }
            // Reached once no retry or error remains, or when running was cleared elsewhere.
            thread = null;
            break;
        }
    }
}
