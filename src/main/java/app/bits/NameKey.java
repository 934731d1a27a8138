package app.bits;

/**
 * Key for a child node, made of the parent's key and the child's name
 */
public final class NameKey {
    public final Object key;
    public final String name;

    public NameKey(Object key, String name) {
        this.key = key;
        this.name = name;
    }

    public final boolean equals(Object obj) {
        if (obj instanceof NameKey) {
            final NameKey key = (NameKey)obj;
            return this.key.equals(key.key) && this.name.equals(key.name);
        } else {
            return false;
        }
    }

    public final int hashCode() {
        // XOR combines the parent key's hash with the name's hash.
        return this.key.hashCode() ^ this.name.hashCode();
    }
}
