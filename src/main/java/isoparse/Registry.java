package isoparse;

import com.lorsalor.iso.Listener;

import java.util.HashMap;

/**
 * A parse listener that fills the root's objects: inside a box with a Handler the values go to
 * that handler's list, other values go to the root's field of their box type. The parse ends
 * with the root's box.
 */
public final class Registry implements Listener {
    public final Box root;
    public final HashMap<Integer, Handler> handlers = new HashMap<>();
    public Handler current;
    public boolean done;

    public Registry(Box root) {
        this.root = root;
    }

    @Override
    public void onStart(int type) {
        Handler handler = handlers.get(type);
        if (handler != null && current == null) {
            current = handler;
            handler.start();
        }
    }

    @Override
    public void onEntry(int type, Object value) {
        if (current != null) {
            current.add(value);
        } else {
            root.set(type, value);
        }
    }

    @Override
    public void onFinish(int type) {
        if (current != null && current.boxType == type) {
            current.finish();
            current = null;
        }
        if (type == root.boxType) {
            done = true;
        }
    }

    @Override
    public boolean isCancelled() {
        return done;
    }
}
