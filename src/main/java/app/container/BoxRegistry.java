package app.container;

import com.lorsalor.iso.Listener;

import java.util.HashMap;

/**
 * Passes the parse events on to its listener, and also to the handler registered for the box
 * being read (e.g. 'trak'), which hands its entries to the same listener.
 */
public final class BoxRegistry implements Listener {
    public final HashMap<Integer, TrackBoxHandler> handlers = new HashMap<>();
    public Listener listener;
    public TrackBoxHandler current;

    public BoxRegistry(Listener listener) {
        this.listener = listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        for (TrackBoxHandler handler : handlers.values()) {
            handler.listener = listener;
        }
    }

    @Override
    public void onStart(int type) {
        TrackBoxHandler handler = handlers.get(type);
        if (handler != null) {
            current = handler;
        }
        if (current != null) {
            current.onStart(type);
        }
        listener.onStart(type);
    }

    @Override
    public void onEntry(int type, Object value) {
        if (current != null) {
            current.onEntry(type, value);
        }
        listener.onEntry(type, value);
    }

    @Override
    public void onFinish(int type) {
        listener.onFinish(type);
        if (current != null) {
            current.onFinish(type);
            if (handlers.get(type) == current) {
                current = null;
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return listener.isCancelled();
    }
}
