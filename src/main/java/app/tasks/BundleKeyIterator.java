/*
 * Read-only iterator over the keys of an EventBundle's Bundle; each key is returned as a String,
 * and removal is refused.
 */
package app.tasks;

import java.util.Iterator;

public final class BundleKeyIterator implements Iterator {
    public final Iterator keys;

    @Override
    public final void remove() {
        // Throwing here keeps callers from changing the bundle through its iterator.
        throw new UnsupportedOperationException("Remove not supported");
    }

    @Override
    public final boolean hasNext() {
        return this.keys.hasNext();
    }

    @Override
    public final Object next() {
        return (String) this.keys.next();
    }

    public BundleKeyIterator(final EventBundle bundle) {
        this.keys = bundle.bundle.keySet().iterator();
    }

}
