package boxes;

import com.lorsalor.iso.Identified;

/**
 * One 'infe' entry: the item id, its item type ('hvc1', 'grid', 'Exif', 'mime', ...) and, for
 * 'mime' items, the content type.
 */
public final class ItemHeader implements Identified {
    public final int id;
    public final int tag;
    public final String contentType;

    public ItemHeader(int id, int tag, String contentType) {
        this.id = id;
        this.tag = tag;
        this.contentType = contentType;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return id * 31 + tag;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ItemHeader)) {
            return false;
        }
        ItemHeader other = (ItemHeader) o;
        return id == other.id && tag == other.tag;
    }
}
