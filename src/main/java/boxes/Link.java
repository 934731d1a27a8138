package boxes;

/**
 * One item reference of an 'iref': its type ('thmb', 'cdsc', 'dimg'), the item that refers
 * (itemId) and the items it refers to.
 */
public final class Link {
    public final int type;
    public final int itemId;
    public final int[] ids;

    public Link(int type, int itemId, int[] ids) {
        this.type = type;
        this.itemId = itemId;
        this.ids = ids;
    }

    public int[] ids() {
        return ids;
    }
}
