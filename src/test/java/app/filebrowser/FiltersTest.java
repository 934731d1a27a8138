/*
 * Builds filters from text with three providers: NameFilter, EntryOrder(4) for dates and SetFilter
 * for extensions. Each is tested against TypedEntry objects over temporary files, and a null from
 * createFilter means the text is no filter for that provider. The second test sets a name filter
 * on a ResultBase and watches what Shown receives. The filter takes effect when the listener is
 * attached again, later addItems pass through it, and removing it restores every item.
 */
package app.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.browser.NavItem;
import app.common.ItemFilter;
import app.media2.MediaEntry;
import app.media2.TypedEntry;
import app.sort.EntryOrder;
import app.storage.FileIdResolver;
import app.storage.LocalFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

/**
 * The filter text: the providers of the file list (date range, file type, name) and what a
 * filter set on the list state does to what its listener gets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FiltersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What the list shows, as ListUpdateHandler would keep it. */
    static final class Shown implements ResultSink {
        /**
         * Each sink call is applied to a plain list, so the test can read the items the list would
         * show.
         */
        final List items = new ArrayList();

        public void setItems(List list) { items.clear(); items.addAll(list); }
        public void addItems(ArrayList list) { items.addAll(list); }
        public void finish() { }
        public void remove(Object item) { items.remove(item); }
        public void publish(NavItem item) { items.add(item); }
        public void replace(Object old, int position, Object item) { items.set(items.indexOf(old), item); }
    }

    /**
     * Each entry is a new file in the temporary folder with its modification time set, wrapped
     * with type code 0.
     */
    private MediaEntry entry(String name, long modified) throws Exception {
        File file = tmp.newFile(name);
        file.setLastModified(modified);
        return new TypedEntry(new LocalFile(file), (byte) 0);
    }

    private List<String> names(List items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) names.add(((MediaEntry) item).file.getName());
        return names;
    }

    @Test
    public void providersReadTheText() throws Exception {
        LocalFile.idReader = new FileIdResolver(5);
        Calendar day = Calendar.getInstance();
        // clear() zeroes every field, so seconds and milliseconds are 0 and only the date, hour
        // and minute set next count.
        day.clear();
        day.set(2021, Calendar.MARCH, 4, 15, 30);
        MediaEntry march = entry("Holiday.JPG", day.getTimeInMillis());
        // Adding 3 * 86_400_000 ms puts this file exactly three days after the first.
        MediaEntry later = entry("notes.txt", day.getTimeInMillis() + 3 * 86_400_000L);

        // Empty text gives no filter, and the name match ignores case, so holi matches Holiday.JPG
        // but not notes.txt.
        assertNull(NameFilter.INSTANCE.createFilter(""));
        ItemFilter name = NameFilter.INSTANCE.createFilter("holi");
        assertTrue(name.test(march));
        assertFalse(name.test(later));

        String march4 = DateRangeFilter.DATE_FORMAT.format(day.getTime());
        // A single formatted date covers that day only, so the file three days later is left out.
        ItemFilter oneDay = new EntryOrder(4).createFilter(march4);
        assertTrue(oneDay.test(march));
        assertFalse(oneDay.test(later));
        String march7 = DateRangeFilter.DATE_FORMAT.format(later.getTimestamp());
        // A range written as start - end includes its end day, and text that doesn't parse as a
        // date yields null.
        assertTrue(new EntryOrder(4).createFilter(march4 + " - " + march7).test(later));
        assertNull(new EntryOrder(4).createFilter("holi"));

        app.filter.SetFilter types = new app.filter.SetFilter(new HashSet<>(Arrays.asList("jpg", "txt")),
                RuntimeEnvironment.getApplication());
        // Only extensions in the given set make a filter, and the match ignores case: JPG accepts
        // Holiday.JPG while jpg rejects notes.txt.
        assertNull(types.createFilter("png"));
        assertTrue(types.createFilter("JPG").test(march));
        assertFalse(types.createFilter("jpg").test(later));
    }

    @Test
    public void aFilterNarrowsTheListAndClearingItRestoresIt() throws Exception {
        LocalFile.idReader = new FileIdResolver(5);
        ResultBase model = new ResultBase(RuntimeEnvironment.getApplication());
        Shown shown = new Shown();
        model.setListener(shown);
        model.setItems(Arrays.asList(entry("alpha.txt", 0), entry("beta.txt", 0), entry("alphabet.png", 0)));
        assertEquals(3, shown.items.size());

        model.filter = NameFilter.INSTANCE.createFilter("alpha");
        // Attaching the listener again re-sends the items through the new filter, so the 3 items
        // become alpha.txt and alphabet.png.
        model.setListener(shown);
        assertEquals(Arrays.asList("alpha.txt", "alphabet.png"), names(shown.items));
        // Of the two added entries gamma.txt is dropped and Alpha2.txt is kept, again ignoring
        // case.
        model.addItems(new ArrayList(Arrays.asList(entry("gamma.txt", 0), entry("Alpha2.txt", 0))));
        assertEquals(Arrays.asList("alpha.txt", "alphabet.png", "Alpha2.txt"), names(shown.items));
        // Select all takes only what passes the filter.
        model.invalidate();
        assertEquals(3, model.selection.size());

        // With the filter null, reattaching shows all five entries: the three set and the two
        // added.
        model.filter = null;
        model.setListener(shown);
        assertEquals(5, shown.items.size());
    }
}
