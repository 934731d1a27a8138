/*
 * Tracks one LUN of a mass-storage interface: the storage, its descriptor and Lun, a name, an open
 * count, a retry count and a state byte that starts at -1. A handle registers itself as a close
 * listener when it is built and leaves in release. release closes the storage once no listener
 * remains and then resets the handle; refresh does the same. ERROR_MESSAGES maps int codes to
 * message ids.
 */
package app.usb.command;

import app.bits.LunDescriptor;
import app.io.Refreshable;

import com.lanmebex.nexususb.viewer.R;
import com.lorsalor.usb.mass.MassStorageInterface;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LunHandle implements Cloneable, Refreshable {

    /**
     * Keys are boxed int codes, filled once when the class loads.
     */
    public static final HashMap ERROR_MESSAGES;
    public final MassStorageInterface storage;
    public LunDescriptor info;
    public Lun lun;
    public String name;
    public int openCount = 0;
    public int retryCount = 3;
    public byte state = -1;

    static {
        ERROR_MESSAGES = new HashMap();
        ERROR_MESSAGES.put(0, R.string.usb_lun_scanning);
        ERROR_MESSAGES.put(1, R.string.usb_lun_no_medium);
        ERROR_MESSAGES.put(101, R.string.usb_lun_error);
        ERROR_MESSAGES.put(102, R.string.usb_lun_not_ready);
        ERROR_MESSAGES.put(200, R.string.usb_lun_unsupported);
        ERROR_MESSAGES.put(202, R.string.usb_lun_max_lun_failed);
        ERROR_MESSAGES.put(203, R.string.usb_lun_unavailable);
        ERROR_MESSAGES.put(204, R.string.usb_lun_no_partitions);
    }

    public LunHandle(MassStorageInterface intf) {
        this.storage = intf;
        CopyOnWriteArrayList list = intf.closeListeners;
        // The check compares by identity, so a new handle equal to one already registered is
        // still added.
        if (!containsSame(list, this)) {
            list.add(this);
        }
    }

    /**
     * Identity scan, unlike List.contains, which would use the overridden equals.
     */
    private static boolean containsSame(CopyOnWriteArrayList list, Object obj) {
        for (Object o : list) {
            if (o == obj) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final LunHandle clone() {
        try {
            return (LunHandle) super.clone();
        } catch (CloneNotSupportedException unused) {
            return null;
        }
    }

    public final void release() {
        MassStorageInterface intf = this.storage;
        CopyOnWriteArrayList list = intf.closeListeners;
        // remove uses equals, so it drops the first registered handle equal to this one, which may
        // be another handle with the same device, interface and state.
        list.remove(this);
        if (list.isEmpty()) {
            intf.close();
        }
        // The reset runs after the storage may already be closed; state -1 matches a newly built
        // handle.
        this.state = -1;
        this.lun = null;
        this.info = null;
        this.openCount = 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LunHandle)) {
            return false;
        }
        LunHandle lunh = (LunHandle) obj;
        MassStorageInterface mass = storage;
        // Handles are equal when they share device, interface and state; lun, name and the
        // counters are ignored.
        if (mass.context.device.equals(lunh.storage.context.device)) {
            if (mass.usbInterface.equals(lunh.storage.usbInterface) && state == lunh.state) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        MassStorageInterface intf = this.storage;
        int hashCode = intf.usbInterface.hashCode();
        // XORing the same interface hash twice gives 0, so the result is the state byte
        // sign-extended; handles that are equal share state, so they still hash alike.
        return intf.usbInterface.hashCode() ^ hashCode ^ this.state;
    }

    @Override
    public final void refresh() {
        // Treats a refresh as a full release.
        release();
    }
}
