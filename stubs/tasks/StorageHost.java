package tasks;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Stand-in for the library component container that R8 merged into archive.AbstractFatType
 * (the library is not identified and not served here); only its types and the members
 * AbstractFatType calls.
 * A host holds one listener while it is live; release() takes it off the live set.
 */
public class StorageHost {
    public static final Set<StorageListener> live = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));

    public final StorageListener listener;

    public StorageHost(StorageListener listener) {
        this.listener = listener;
        live.add(listener);
    }

    public static void release(StorageListener listener) {
        live.remove(listener);
    }
}
