/*
 * A descriptor that also holds child descriptors, with a lookup for the first child of a given
 * class.
 */
package app.usb3;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public abstract class ContainerDesc extends Descriptor {
    public final ArrayList<Descriptor> children;

    public ContainerDesc(final ByteBuffer buffer) {
        super(buffer);
        children = new ArrayList<>();
    }

    public static Descriptor findChild(final ContainerDesc parent, final Class type) {
        // Walks an unmodifiable view, so the scan cannot change the list; the first match in list
        // order wins, and null means there is none.
        for (Iterator iterator = Collections.unmodifiableList(parent.children).iterator(); iterator.hasNext();) {
            final Descriptor child = (Descriptor) iterator.next();
            if (type.isInstance(child)) {
                return child;
            }
        }
        return null;
    }
}
