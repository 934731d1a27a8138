package app.ebml;

/**
 * An element to read: its id, how often it may occur (kind 0 once: the search of its level ends
 * when each such element has been read; kind 2 any number of times) and, for a master element,
 * the elements to read inside it.
 */
public final class ElementSpec {
    public static final ElementSpec[] NONE = new ElementSpec[0];

    public final int id;
    public final int kind;
    public final ElementSpec[] children;

    public ElementSpec(int id, int kind, ElementSpec[] children) {
        this.id = id;
        this.kind = kind;
        this.children = children;
    }

    /**
     * Leaf elements read once.
     */
    public static ElementSpec[] of(int... ids) {
        ElementSpec[] specs = new ElementSpec[ids.length];
        for (int i = 0; i < ids.length; i++) {
            specs[i] = new ElementSpec(ids[i], 0, NONE);
        }
        return specs;
    }
}
