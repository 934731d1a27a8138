package app.scroll;

import app.browser.ItemIdResolver;
import app.filebrowser.FileCategory;
import app.media2.MediaEntry;

/**
 * The stable ids of list rows, by kind: 3 a file entry's file id, 4 a category's id.
 */
public final class ScrollController implements ItemIdResolver {
    public final int kind;

    public ScrollController(int kind) {
        this.kind = kind;
    }

    @Override
    public long getItemId(Object item) {
        if (kind == 4) return ((FileCategory) item).id;
        return ((MediaEntry) item).file.getId();
    }
}
