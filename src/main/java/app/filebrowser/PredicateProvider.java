/*
 * Builds an item filter from entered text and gives a display label for it.
 */
package app.filebrowser;

import android.content.Context;

import app.common.ItemFilter;

public interface PredicateProvider {

    ItemFilter createFilter(String text);

    String getLabel(Context context);
}
