package boxes;

import com.lorsalor.iso.Identified;

/**
 * One 'ipma' entry: an item and the 1-based indexes of its properties in 'ipco'.
 */
public final class Section implements Identified {
    public final int id;
    public final int[] ids;

    public Section(int id, int[] ids) {
        this.id = id;
        this.ids = ids;
    }

    @Override
    public int getId() {
        return id;
    }

    public int[] ids() {
        return ids;
    }
}
