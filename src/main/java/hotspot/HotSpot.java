/*
 * Describes an info panel's image decode target: width and height come from the stored Point, and
 * the Context is the application of the owning InfoBuilder's output. Orientation is always 0, and
 * kind and flag are only stored.
 */
package hotspot;

import android.content.Context;
import android.graphics.Point;

import app.filebrowser.InfoBuilder;
import app.thumbnail.ImageTarget;

/**
 * What an info panel's picture is decoded for: a size (the screen's) in the panel's context.
 */
public final class HotSpot implements ImageTarget {
    public final InfoBuilder owner;
    public final Point size;
    public final int kind;
    public final boolean flag;

    public HotSpot(InfoBuilder owner, Point size, int kind, boolean flag) {
        this.owner = owner;
        this.size = size;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public Context getContext2() {
        // owner.output must be set before a decode asks for the context.
        return owner.output.getApplication();
    }

    @Override
    public int getHeight() {
        return size.y;
    }

    @Override
    public int getWidth() {
        return size.x;
    }

    @Override
    public byte getOrientation() {
        // Unlike ContextConfig, no orientation is passed on.
        return 0;
    }
}
