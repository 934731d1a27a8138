/*
 * One Comparator whose kind field selects among unrelated orderings, so a single class serves
 * storage volumes, block segments, Attribute objects, keyed entries, Long values, recycler tasks,
 * ranked items, int arrays and views. Each kind casts both arguments to its expected type, so
 * passing any other object throws ClassCastException. LONG_ORDER is a shared instance for
 * ascending Long order.
 */
package app.browser;

import android.view.View;

import androidx.core.view.ViewCompat;

import app.bits.BitSegment;
import app.keyed.KeyedEntry;
import app.ntfs.Attribute;
import app.ordering.RankedItem;
import app.recycler.RecyclerTask;
import app.storage.StorageInfo;

import com.lorsalor.android.fs.LorsalorStorageVolume;

import java.util.Comparator;

/// @noinspection rawtypes
public final class ItemComparator implements Comparator {

    public static final ItemComparator LONG_ORDER =
            new ItemComparator(4);

    public final int kind;

    public ItemComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object p1, Object p2) {
        switch (kind) {
            case 0:
                StorageInfo v1 = (StorageInfo) p1;
                StorageInfo v2 = (StorageInfo) p2;
                // Kind 0 ranks document trees at -2, primary volumes at -1, other
                // LorsalorStorageVolume objects at 0 and anything else at 1, breaking ties by
                // name; for example, a document tree sorts before the primary volume whatever
                // their names.
                int k1 = v1 instanceof DocumentTreeVolume ?  -2 : getStorageType(v1);
                int k2 = v2 instanceof DocumentTreeVolume ?  -2 : getStorageType(v2);

                return k1 == k2 ?
                        compareNames(v1.getName(), v2.getName()) :
                        Integer.compare(k1, k2);
            case 1:
                // An argument may be a BitSegment or a bare Integer, and both are reduced to a
                // block index, so an Integer can be compared directly against a segment, for
                // example as a search key.
                int i1 = p1 instanceof BitSegment ?
                        ((BitSegment) p1).blockIndex : (Integer) p1;
                int i2 = p2 instanceof BitSegment ?
                        ((BitSegment) p2).blockIndex : (Integer) p2;

                return i1 < i2 ? -1 :( i1 == i2 ? 0 : 1);
            case 2:
                k1 = ((Attribute)p1).type;
                k2 = ((Attribute)p2).type;
                if(k1 == k2) {
                    // Masking keeps the low 16 bits as a non-negative number, so an id whose low
                    // bits are all set, such as -1, compares as 65535 and sorts last among
                    // attributes of the same type.
                    k1 = ((Attribute)p1).getAttributeId() & 0xFFFF;
                    k2 = ((Attribute)p2).getAttributeId() & 0xFFFF;
                    return Integer.compare(k1, k2);
                }
                return Integer.compare(k1, k2);
            case 3:
                Comparable key1 = ((KeyedEntry)p1).key;
                Comparable key2 = ((KeyedEntry)p2).key;

                // Null keys sort first, and identical references, including two nulls, compare
                // equal without calling compareTo.
                return key1 == key2
                        ? 0
                        : (key1 == null ? -1
                        : (key2==null ?  1 : key1.compareTo(key2)));
            case 4:
                Long i1Long = (Long)p1;
                Long i2Long = (Long)p2;
                return Long.compare(i1Long, i2Long);
            case 5:
                RecyclerTask l1 = (RecyclerTask) p1;
                RecyclerTask l2 = (RecyclerTask) p2;
                // The XOR is true when exactly one task has no view; that task sorts after the
                // other before urgency, speed or distance are considered.
                if(l1.view == null ^ l2.view == null) {
                    return (l1.view == null) ? 1 : -1;
                }
                if(l1.urgent ^ l2.urgent) // urgent first
                    return l1.urgent ? -1 : 1;
                if((i1 = l2.speed - l1.speed) != 0) // higher speed first
                    return i1;
                if((i1 = l1.distance - l2.distance) != 0) // lower distance first
                    return i1;
                return 0;
            case 6:
                int p1D = ((RankedItem) p1).rank;
                int p2D = ((RankedItem) p2).rank;
                // Ascending rank: a lower rank sorts earlier.
                return p1D - p2D;
            case 7:
                int top1 = ((View) p1).getTop();
                int top2 = ((View) p2).getTop();
                // Ascending top edge, so views are ordered from top to bottom within their parent.
                return top1 - top2;
            case 8:
                int[] start1 = (int[])p1;
                int[] start2 = (int[])p2;
                // Only the first element of each array is compared; arrays with equal first
                // elements are equal whatever follows.
                return start1[0] - start2[0];
            // Any kind other than 0 to 8 lands here.
            default: // higher translationZ first
                float f1 = ViewCompat.getTranslationZ((View) p1);
                float f2 = ViewCompat.getTranslationZ((View) p2);
                return f1 > f2 ? -1 : (f1 < f2 ? 1 : 0);
        }
    }

    // Primary storage volumes sort before other storage volumes, which sort before anything else.
    private static int getStorageType(StorageInfo info) {
        if (info instanceof LorsalorStorageVolume) {
            return ((LorsalorStorageVolume) info).isPrimary() ? -1 : 0;
        }
        return 1;
    }

    // Null names sort first.
    private static int compareNames(String name1, String name2) {
        return name1 == name2
                ? 0
                : (name1 == null ? -1
                : (name2 == null ? 1 : name1.compareTo(name2)));
    }

}
