package app.usb;

import app.transport.backend.Backend;
import app.transport.sync.Guard;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Stand-in for Firebase data transport's default scheduler, whose scheduling lambda R8 merged
 * into TaskRunnable (kind 0): the registered backends by name and the guarded event store.
 */
public class Attribute {
    public static final Logger LOGGER = Logger.getLogger("DefaultScheduler");
    public final HashMap<String, Backend> backendRegistry = new HashMap<>();
    public final Guard guard;

    public Attribute(Guard guard) {
        this.guard = guard;
    }
}
