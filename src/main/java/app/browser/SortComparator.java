/*
 * One Comparator whose sortKind picks among unrelated orderings: queued I/O tasks, byte arrays,
 * cache entries by last access, image header entries, files by modification time, name or name
 * prefix, named nodes, and identified items by id. Each kind casts both arguments to its own type,
 * so a comparator must only see the type its kind expects.
 */
package app.browser;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

import app.cache.CacheNames;
import app.concurrent.QueuedTask;
import app.entry.IdentifiedItem;
import app.image.CacheEntry;
import app.iso.ImageHeaderEntry;
import app.node.NamedNode;

public final class SortComparator implements Comparator<Object> {
    /**
     * Fixed at construction; 0 to 7 select a case below, any other value the id ordering.
     */
    public final int sortKind;

    public SortComparator(int sortKind) {
        this.sortKind = sortKind;
    }

    @Override
    public final int compare(Object _o1, Object _o2) {
        switch (sortKind) {
            case 0:
                // Plain runnables come before queued tasks, queued tasks go by their order value
                Runnable o1 = (Runnable) _o1;
                Runnable o2 = (Runnable) _o2;
                if (o1 instanceof QueuedTask) {
                    if (o2 instanceof QueuedTask) {
                        QueuedTask queuedItem1 = (QueuedTask) o1;
                        QueuedTask queuedItem2 = (QueuedTask) o2;
                        return Long.compare(queuedItem1.order, queuedItem2.order);
                    }
                    return 1;
                }
                return o2 instanceof QueuedTask ? -1 : 0;
            // Shorter arrays sort first; equal lengths compare by the first differing signed byte,
            // so {1,2} against {1,5} gives -3.
            case 1:
                byte[] b1 = (byte[]) _o1;
                byte[] b2 = (byte[]) _o2;
                if (b1.length == b2.length) {
                    for (int i = 0; i < b1.length; i++) {
                        if (b1[i] != b2[i])
                            return b1[i] - b2[i];
                    }
                    return 0;
                }
                return b1.length - b2.length;
            // Oldest lastAccess first, so the least recently used cache entries lead.
            case 2:
                Map.Entry<?, CacheEntry> f1 = (Map.Entry<?, CacheEntry>) _o1;
                Map.Entry<?, CacheEntry> f2 = (Map.Entry<?, CacheEntry>) _o2;
                return Long.compare(f1.getValue().lastAccess, f2.getValue().lastAccess);
            // The same instance is equal and null sorts before any entry; otherwise narrower
            // unsigned width comes first, with ties broken by offset.
            case 3:
                ImageHeaderEntry entry2, imageEntry1 = (ImageHeaderEntry) _o1;
                if (imageEntry1 == (entry2 = (ImageHeaderEntry) _o2))
                    return 0;
                if (imageEntry1 == null)
                    return -1;
                if (entry2 == null)
                    return 1;
                int size = Integer.compare(imageEntry1.getUnsignedWidth(), entry2.getUnsignedWidth());
                if (size != 0)
                    return size;
                return Long.compare(imageEntry1.offset, entry2.offset);
            // Arguments are swapped, so the most recently modified file comes first.
            case 4:
                File file1 = (File) _o1;
                File file2 = (File) _o2;
                return Long.compare(file2.lastModified(), file1.lastModified());
            case 5:
                return ((NamedNode) _o1).key.compareTo(((NamedNode) _o2).key);
            // Descending by file name, again by swapping the arguments.
            case 6:
                File file12 = (File) _o1;
                File file22 = (File) _o2;
                return file22.getName().compareTo(file12.getName());
            // Only the first CacheNames.prefixLength characters count, so names sharing that
            // prefix tie; both names must be at least that long or substring throws.
            case 7:
                File file = (File) _o1;
                File file3 = (File) _o2;
                String f1Name = file.getName();
                String f2Name = file3.getName();
                int length = CacheNames.prefixLength;
                return f1Name.substring(0, length).compareTo(f2Name.substring(0, length));
            // Ascending id using explicit comparisons, which avoids the overflow a subtraction
            // could hit with ids of opposite sign.
            default:
                IdentifiedItem s1 = (IdentifiedItem) _o1;
                IdentifiedItem s2 = (IdentifiedItem) _o2;
                final int type1 = s1.getId();
                final int type2 = s2.getId();
                return type1 < type2 ? -1 : type1 == type2 ? 0 : 1;
        }
    }
}
