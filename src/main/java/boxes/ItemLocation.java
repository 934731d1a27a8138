package boxes;

import com.lorsalor.iso.Identified;

/**
 * Where an item's data lies ('iloc'): a base offset and the extents after it.
 */
public final class ItemLocation implements Identified {
    public final int id;
    public final long offset;
    public final Extent[] extents;

    public ItemLocation(int id, long offset, Extent[] extents) {
        this.id = id;
        this.offset = offset;
        this.extents = extents;
    }

    @Override
    public int getId() {
        return id;
    }
}
