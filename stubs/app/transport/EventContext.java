package app.transport;

/**
 * Stand-in for Firebase data transport's transport context: names the backend an event goes to.
 */
public class EventContext {
    public final String backendName;

    public EventContext(String backendName) {
        this.backendName = backendName;
    }
}
