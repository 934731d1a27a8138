package app.entry;

/**
 * An item ordered by its id.
 */
public interface IdentifiedItem {
    int getId();
}
