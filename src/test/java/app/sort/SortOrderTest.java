/*
 * Sorts one mixed list of three files and two folders with each comparator the file list uses, and
 * compares the resulting name orders. file() creates each file with a chosen size and modification
 * time and wraps it as an entry of type 0. Folders are wrapped with type 16. sorted() sorts a
 * copy, so the shared entries list keeps its order between checks. Every size, date and extension
 * differs, so no order here depends on how ties are broken.
 */
package app.sort;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.colors.DragHelper;
import app.media2.MediaEntry;
import app.media2.TypedEntry;
import app.storage.FileIdResolver;
import app.storage.LocalFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The orders the file list offers: folders first by name (the folder list's default), then name,
 * date, size and extension as DirectoryFragment.getComparator builds them, each reversible.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SortOrderTest {
    /**
     * Holds the test files and folders, deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The file is filled with size zero bytes, so getSize is exactly size.
     */
    private MediaEntry file(String name, int size, long modified) throws IOException {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        file.setLastModified(modified);
        return new TypedEntry(new LocalFile(file), (byte) 0);
    }

    /**
     * Raw Comparator, so both the typed comparators and Collections.reverseOrder fit.
     */
    private List<String> sorted(List<MediaEntry> entries, Comparator comparator) {
        List<MediaEntry> list = new ArrayList<>(entries);
        Collections.sort(list, comparator);
        List<String> names = new ArrayList<>();
        for (MediaEntry entry : list) names.add(entry.file.getName());
        return names;
    }

    @Test
    public void eachOrderSortsTheFolder() throws IOException {
        // Set before any LocalFile is created here.
        LocalFile.idReader = new FileIdResolver(5);
        List<MediaEntry> entries = Arrays.asList(
                file("b.txt", 100, 3_000_000_000_000L),
                file("A.jpg", 300, 2_000_000_000_000L),
                file("c.png", 200, 1_000_000_000_000L),
                new TypedEntry(new LocalFile(tmp.newFolder("zdir")), (byte) 16),
                new TypedEntry(new LocalFile(tmp.newFolder("Mdir")), (byte) 16));

        assertEquals(Arrays.asList("Mdir", "zdir", "A.jpg", "b.txt", "c.png"),
                sorted(entries, ExtensionComparators.DEFAULT));
        // Files come before folders, and case is ignored: plain character order would put "Mdir"
        // ahead of "b.txt".
        assertEquals(Arrays.asList("A.jpg", "b.txt", "c.png", "Mdir", "zdir"),
                sorted(entries, new IdTieBreakComparator(DragHelper.comparatorFor(2))));
        // Only the three files, for the orders that compare file values.
        List<MediaEntry> files = entries.subList(0, 3);
        // Oldest first: c.png at 1e12 ms, A.jpg at 2e12, b.txt at 3e12.
        assertEquals(Arrays.asList("c.png", "A.jpg", "b.txt"),
                sorted(files, new IdTieBreakComparator(DragHelper.comparatorFor(1))));
        // Smallest first: 100, 200, then 300 bytes.
        assertEquals(Arrays.asList("b.txt", "c.png", "A.jpg"),
                sorted(files, new IdTieBreakComparator(DragHelper.comparatorFor(3))));
        // By extension: jpg, png, txt.
        assertEquals(Arrays.asList("A.jpg", "c.png", "b.txt"),
                sorted(files, new IdTieBreakComparator(DragHelper.comparatorFor(4))));
        // Reversing the size order gives 300, 200, then 100 bytes.
        assertEquals(Arrays.asList("A.jpg", "c.png", "b.txt"),
                sorted(files, Collections.reverseOrder(new IdTieBreakComparator(DragHelper.comparatorFor(3)))));
    }
}
