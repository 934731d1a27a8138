package filters;

import app.common.ItemFilter;

/**
 * An item filter holding one value; kind 6 keeps the items that are instances of the Class value.
 */
public final class TypeFilter implements ItemFilter {
    public final int kind;
    public final Object value;

    public TypeFilter(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public boolean test(Object item) {
        return ((Class) value).isInstance(item);
    }
}
