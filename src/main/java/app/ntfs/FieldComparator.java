/*
 * Orders objects in one of two modes chosen by kind. Kind 0 compares index records by a Comparable
 * key taken from each record through the H1_2 target, and caches that key in the record's sortKey.
 * A bare Comparable may stand on either side, so records can be compared against a search key. Any
 * other kind compares MaterialButton children of the MaterialButtonToggleGroup target.
 */
package app.ntfs;

import com.google.android.gms.internal.measurement.H1_2;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class FieldComparator implements Comparator {
    public final int kind;
    public final Object target;

    public FieldComparator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final int compare(Object obj1, Object obj2) {
        Comparable key1 = null;
        Comparable key2 = null;

        switch (kind) {
            case 0:
                H1_2 field = (H1_2) this.target;
                if (obj1 instanceof AbstractRecord) {
                    AbstractRecord record1 = (AbstractRecord) obj1;
                    // A key is computed only when none is cached and flag 2 is clear. With flag 2
                    // set and nothing cached, the key stays null.
                    if (record1.sortKey == null) {
                        if (!record1.hasFlag(2)) {
                            record1.sortKey = record1.getKey(field);
                        }
                        key1 = record1.sortKey;
                    } else
                        key1 = record1.sortKey;
                } else
                    key1 = (Comparable) obj1;

                if (obj2 instanceof AbstractRecord) {
                    AbstractRecord record2 = (AbstractRecord) obj2;
                    if (record2.sortKey == null) {
                        if (!record2.hasFlag(2)) {
                            record2.sortKey = record2.getKey(field);
                        }
                        key2 = record2.sortKey;
                    } else
                        key2 = record2.sortKey;
                } else
                    key2 = (Comparable) obj2;

                // Equal references, including two nulls, give 0. A null key sorts after any
                // non-null one, e.g. key1 "a" with key2 null gives -1.
                return key1 == key2 ? 0 : key2 == null ? -1 : key1 == null ? 1 : key1.compareTo(key2);

            default:
                MaterialButton button1 = (MaterialButton) obj1;
                MaterialButton button2 = (MaterialButton) obj2;
                MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) this.target;

                // Ties on the checked state fall back to pressed state, false first, and then to child index in
                // the group.
                int compare = Boolean.valueOf(button1.isChecked()).compareTo(Boolean.valueOf(button2.isChecked()));
                if (compare == 0) {
                    compare = Boolean.valueOf(button1.isPressed()).compareTo(Boolean.valueOf(button2.isPressed()));
                    if (compare == 0) {
                        compare = Integer.valueOf(group.indexOfChild(button1)).compareTo(Integer.valueOf(group.indexOfChild(button2)));
                    }
                }
                return compare;
        }
    }
}
