package parcels;

import android.os.Parcel;

/**
 * Reads fields back from a parcel in the order they were written.
 */
public final class ParcelReader {
    public final int kind;
    public final Object source;

    public ParcelReader(int kind, Parcel source) {
        this.kind = kind;
        this.source = source;
    }

    public final String readString() {
        return ((Parcel) source).readString();
    }
}
