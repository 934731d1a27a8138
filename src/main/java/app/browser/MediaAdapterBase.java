package app.browser;

import android.content.Context;

import com.google.android.gms.internal.measurement.d2_2;

public abstract class MediaAdapterBase extends d2_2 {
    public final IconDrawableCache drawableCache;
    public final ViewerFragment host;

    public MediaAdapterBase(ViewerFragment parent) {
        super(2);
        host = parent;
        Context context = parent.J();
        drawableCache = new IconDrawableCache(context);
        // Icon type 16 has its colour filter cleared in this cache only.
        drawableCache.getIcon((byte) 16).setColorFilter(null);
    }
}
