package app.util;

/**
 * Three values handed back together (e.g. the three pages of an NTFS log restart area).
 */
public final class ObjectTriple {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public ObjectTriple(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }
}
