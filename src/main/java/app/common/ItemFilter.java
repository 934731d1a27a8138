package app.common;

/**
 * Decides which list items are kept (file list filters, FilteredSink).
 */
public interface ItemFilter {
    boolean test(Object item);
}
