package app.util;

/**
 * One value of a given kind (e.g. the entry selected in the media pager).
 */
public final class ValueHolder {
    public final int kind;
    public final Object value;

    public ValueHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
