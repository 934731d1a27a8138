package app.transport.store;

import app.transport.Event;
import app.transport.EventContext;
import app.transport.sync.Guard;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase data transport's event store: keeps the scheduled events in memory;
 * tasks run one at a time under its lock.
 */
public class EventStore implements Guard {
    public final List<Object[]> events = new ArrayList<>();

    public synchronized void runGuarded(Runnable task) {
        task.run();
    }

    public synchronized void persist(EventContext context, Event event) {
        events.add(new Object[]{context, event});
    }
}
