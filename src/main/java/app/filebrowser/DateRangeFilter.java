/*
 * A named filter that keeps media entries whose timestamp lies between min and max.
 */
package app.filebrowser;

import app.media2.MediaEntry;
import app.sort.EntryOrder;

import java.text.DateFormat;

public final class DateRangeFilter extends NamedPredicate {

    public static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(3);
    public static final EntryOrder DEFAULT_ORDER = new EntryOrder(4);

    public final long max;

    public final long min;

    public DateRangeFilter(final long min, final long max, final String name) {
        super(name);
        this.min = min;
        this.max = max;
    }

    @Override
    public final boolean test(final Object o) {
        final MediaEntry mediaEntry = (MediaEntry) o;
        // Both ends are included, so a timestamp equal to min or max passes; a min above max lets
        // nothing through.
        return mediaEntry.getTimestamp() >= min && mediaEntry.getTimestamp() <= max;
    }
}
