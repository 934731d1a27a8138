package app.filter;

import android.app.Application;
import android.content.Context;

import app.common.ItemFilter;
import app.filebrowser.NamedPredicate;
import app.filebrowser.PredicateProvider;
import app.media.ImageUtils;
import app.media2.MediaEntry;

import com.lanmebex.nexususb.viewer.R;

import java.util.Locale;
import java.util.Set;

/**
 * Filters by file type: text naming one of the extensions in the set (those of the listed files)
 * keeps the files with that extension.
 */
public final class SetFilter implements PredicateProvider {
    public final Set filterTypes;
    public final Application app;

    public SetFilter(Set filterTypes, Application app) {
        this.filterTypes = filterTypes;
        this.app = app;
    }

    @Override
    public ItemFilter createFilter(String text) {
        if (text == null) return null;
        final String type = text.trim().toLowerCase(Locale.ROOT);
        if (!filterTypes.contains(type)) return null;
        return new NamedPredicate(text) {
            @Override
            public boolean test(Object o) {
                return type.equals(ImageUtils.getExtension(((MediaEntry) o).file.getName()));
            }
        };
    }

    @Override
    public String getLabel(Context context) {
        return context.getString(R.string.filter_type);
    }
}
