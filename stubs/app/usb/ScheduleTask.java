package app.usb;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * Stand-in for data transport's DefaultScheduler critical-section lambda (transport-runtime; not
 * public API): stores the decorated event and asks the work scheduler for one upload attempt
 * (kind 0).
 */
public class ScheduleTask implements SynchronizationGuard.CriticalSection<Object> {
    public final Attribute scheduler;
    public final TransportContext context;
    public final EventInternal event;
    public final int kind;

    public ScheduleTask(Attribute scheduler, TransportContext context, EventInternal event, int kind) {
        this.scheduler = scheduler;
        this.context = context;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public Object execute() {
        scheduler.eventStore.persist(context, event);
        scheduler.workScheduler.schedule(context, 1);
        return null;
    }
}
