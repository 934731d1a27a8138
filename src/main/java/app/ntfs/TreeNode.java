/*
 * Index tree node holding AbstractRecord items, with positional insert and removal, bulk add and a
 * length.
 */
package app.ntfs;

import java.util.List;

public interface TreeNode {
    boolean containsRecord(FileRecord fileRecord);

    long getLength();

    List getItems();

    void insertItem(int i, AbstractRecord abstractRecord);

    void addItems(List list);

    AbstractRecord remove(int i);
}
