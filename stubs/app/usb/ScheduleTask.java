package app.usb;

import app.transport.Event;
import app.transport.EventContext;
import app.transport.store.EventStore;

/**
 * Stand-in for Firebase data transport's critical section that stores a decorated event (kind 0).
 */
public class ScheduleTask implements Runnable {
    public final Attribute scheduler;
    public final EventContext context;
    public final Event event;
    public final int kind;

    public ScheduleTask(Attribute scheduler, EventContext context, Event event, int kind) {
        this.scheduler = scheduler;
        this.context = context;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public void run() {
        ((EventStore) scheduler.guard).persist(context, event);
    }
}
