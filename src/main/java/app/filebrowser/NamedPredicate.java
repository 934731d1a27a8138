/*
 * Base for item filters that carry a display label.
 */
package app.filebrowser;

import app.common.ItemFilter;

public abstract class NamedPredicate implements ItemFilter {
    public final String label;

    public NamedPredicate(String label) {
        this.label = label;
    }
}
