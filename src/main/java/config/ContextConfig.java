package config;

import android.content.Context;

import app.thumbnail.ImageTarget;

/**
 * An ImageTarget that is only a Context and an orientation, for a decode that wants no size
 * (width and height 0), such as reading an image's bounds.
 */
public final class ContextConfig implements ImageTarget {
    public final Context context;
    public final byte orientation;

    public ContextConfig(Context context, byte orientation) {
        this.context = context;
        this.orientation = orientation;
    }

    @Override
    public Context getContext2() {
        return context;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public byte getOrientation() {
        return orientation;
    }
}
