package app.transport;

/**
 * Stand-in for Firebase's data-transport event (the library can't be had here): one payload
 * bound for a backend. Only TaskRunnable's merged scheduler role (kind 0) uses it.
 */
public class Event {
    public final String name;
    public final byte[] payload;

    public Event(String name, byte[] payload) {
        this.name = name;
        this.payload = payload;
    }
}
