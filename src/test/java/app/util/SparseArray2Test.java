/*
 * Exercises SparseArray2, a map keyed by short, through its public fields as well as its methods.
 * Keys put out of order come back sorted by keyAt, and a second put on the same key replaces its
 * value. remove leaves the DELETED marker and sets garbage until gc compacts the arrays. clone
 * gives a copy whose puts leave the original unchanged.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Short-keyed map: sorted keys, lazy removal and compaction. */
public class SparseArray2Test {

    @Test
    public void keysStaySortedAndValuesAreReplaced() {
        SparseArray2 map = new SparseArray2(2);
        map.put((short) 30, "c");
        map.put((short) -5, "a");
        map.put((short) 10, "b");
        map.put((short) 10, "B");
        assertEquals(3, map.size());
        assertEquals(-5, map.keyAt(0));
        assertEquals(10, map.keyAt(1));
        assertEquals(30, map.keyAt(2));
        assertEquals("B", map.get((short) 10));
        assertEquals("B", map.lookup((short) 10));
        assertNull(map.get((short) 11));
        assertEquals("x", map.get((short) 11, "x"));
        // A missing key gives a negative index rather than an exception.
        assertTrue(map.indexOfKey((short) 11) < 0);
    }

    @Test
    public void removalMarksThenCompacts() {
        SparseArray2 map = new SparseArray2();
        for (short k = 1; k <= 4; k++) {
            map.put(k, Integer.valueOf(k));
        }
        map.remove((short) 2);
        assertTrue(map.garbage);
        // Key 2 sat at index 1, so its value slot holds the DELETED marker until gc runs, and get
        // treats that slot as absent.
        assertSame(SparseArray2.DELETED, map.values[1]);
        assertNull(map.get((short) 2));
        map.gc();
        assertFalse(map.garbage);
        // After compaction, key 3 has moved from index 2 to index 1 and value 4 from index 3 to
        // index 2.
        assertEquals(3, map.size);
        assertEquals(3, map.keyAt(1));
        assertEquals(4, map.valueAt(2));
    }

    @Test
    public void putReusesADeletedSlotAndCloneIsIndependent() {
        SparseArray2 map = new SparseArray2();
        map.put((short) 1, "a");
        map.put((short) 2, "b");
        map.remove((short) 2);
        // Putting key 2 again after its removal brings the size back to 2, not 3.
        map.put((short) 2, "c");
        assertEquals("c", map.get((short) 2));
        assertEquals(2, map.size());

        SparseArray2 copy = map.clone();
        copy.put((short) 1, "z");
        assertEquals("a", map.get((short) 1));
        assertEquals("{1=a, 2=c}", map.toString());
    }
}
