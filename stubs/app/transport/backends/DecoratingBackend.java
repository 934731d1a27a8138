package app.transport.backends;

import app.transport.Event;
import app.transport.backend.Backend;

/**
 * Stand-in for a Firebase data-transport backend that adds its own fields to an event before it
 * is stored.
 */
public interface DecoratingBackend extends Backend {
    Event decorate(Event event);
}
