/*
 * A named filter that passes an entry only when the given set contains it, so matching follows
 * that set's equals and hashCode.
 */
package app.filebrowser;

import app.media2.MediaEntry;

import java.util.Set;

public final class SetFilter extends NamedPredicate {

    public final Set items;

    public SetFilter(final Set set, final String name) {
        super(name);
        this.items = set;
    }

    @Override
    public final boolean test(final Object o) {
        final MediaEntry image = (MediaEntry) o;
        return items.contains(image);
    }
}
