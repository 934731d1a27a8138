package app.browser;

import android.content.Context;

import app.media.ImageSize;

import com.google.android.gms.internal.measurement.d2_2;

public abstract class MediaAdapterBase extends d2_2 {
    public final IconDrawableCache drawableCache;
    public final ViewerFragment host;
    /** The thumbnail size the rows ask for; null leaves it to each row's view. */
    public final Options options = new Options();

    /** Settings of a presenter's rows. */
    public static final class Options {
        public ImageSize size;
    }

    public MediaAdapterBase(ViewerFragment parent) {
        super(2);
        host = parent;
        Context context = parent.getContext();
        drawableCache = new IconDrawableCache(context);
        // Icon type 16 has its colour filter cleared in this cache only.
        drawableCache.getIcon((byte) 16).setColorFilter(null);
    }
}
