/*
 * Rebuilds the app's parcelled objects: kind 26 reads a Bundle and wraps it in an EventBundle, any
 * other kind reads a TrackInfo, and arrays follow the same split.
 */
package app.browser;

import android.os.Parcel;
import android.os.Parcelable;

import app.tasks.EventBundle;

/**
 * The Parcelable.Creator of the app's parcelables, by kind: 0 TrackInfo, 26 EventBundle.
 */
public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        // EventBundle's class loader lets the bundle unparcel values of the app's own classes.
        if (kind == 26) return new EventBundle(source.readBundle(EventBundle.class.getClassLoader()));
        return new TrackInfo(source);
    }

    @Override
    public Object[] newArray(int size) {
        if (kind == 26) return new EventBundle[size];
        return new TrackInfo[size];
    }
}
