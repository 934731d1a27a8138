package app.ebml;

/**
 * A leaf element left in the file (e.g. an attachment's data): where its data lies.
 */
public final class BlobValue extends EbmlValue {
    public final long offset;
    public final long length;

    public BlobValue(int id, long offset, long length) {
        super(id);
        this.offset = offset;
        this.length = length;
    }
}
