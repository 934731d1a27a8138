package app.ebml;

/**
 * An EBML element's id; a master element has no value of its own.
 */
public class EbmlValue {
    public final int id;

    public EbmlValue(int id) {
        this.id = id;
    }

    /**
     * The element's number, or null when it holds none.
     */
    public Number number() {
        return null;
    }
}
