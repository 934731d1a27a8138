package app.usb;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.logging.Logger;

/**
 * Stand-in for the state of data transport's DefaultScheduler (transport-runtime), whose
 * scheduling lambda R8 merged into TaskRunnable (kind 0): the real class keeps these parts in
 * private fields, so they are held here. The types are the real library's.
 */
public class Attribute {
    public static final Logger LOGGER = Logger.getLogger("DefaultScheduler");
    public final BackendRegistry backendRegistry;
    public final WorkScheduler workScheduler;
    public final EventStore eventStore;
    public final SynchronizationGuard guard;

    public Attribute(BackendRegistry backendRegistry, WorkScheduler workScheduler, EventStore eventStore,
            SynchronizationGuard guard) {
        this.backendRegistry = backendRegistry;
        this.workScheduler = workScheduler;
        this.eventStore = eventStore;
        this.guard = guard;
    }
}
