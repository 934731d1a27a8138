package app.page;

/**
 * Marks the parts of a list screen (its pages and item holders).
 */
public interface ListPage {
}
