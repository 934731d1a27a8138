package app.filebrowser;

import android.content.Context;
import android.text.TextUtils;

import app.common.ItemFilter;
import app.media2.MediaEntry;

import com.lanmebex.nexususb.viewer.R;

import java.util.Locale;

/**
 * Filters by name: the typed text keeps the entries whose name contains it, in any case. Empty
 * text gives no filter.
 */
public final class NameFilter implements PredicateProvider {
    public static final NameFilter INSTANCE = new NameFilter();

    @Override
    public ItemFilter createFilter(String text) {
        if (TextUtils.isEmpty(text)) return null;
        final String part = text.toLowerCase(Locale.ROOT);
        return new NamedPredicate(text) {
            @Override
            public boolean test(Object o) {
                return ((MediaEntry) o).file.getName().toLowerCase(Locale.ROOT).contains(part);
            }
        };
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.filter_name);
    }
}
