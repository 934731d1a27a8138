/*
 * Wraps a name as a key: two keys are equal when their names are equal, and a key hashes and
 * prints as its name.
 */
package app.format;

/**
 * A key known by its name (DragHelper.newNamedKey).
 */
public final class NamedKey {
    public final String name;

    public NamedKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamedKey && name.equals(((NamedKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
