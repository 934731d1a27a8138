/*
 * Parcelable record of an id, name and duration whose identity is the id alone: equals compares
 * ids and hashCode truncates the id to an int. writeToParcel and the Parcel constructor must keep
 * the same field order of id, name, duration.
 */
package app.browser;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.measurement.d2_2;

public final class TrackInfo implements Parcelable {
    public static final Parcelable.Creator<TrackInfo> CREATOR = new ParcelCreator(0);

    public final long id;
    public final String name;
    public final long duration;

    public TrackInfo(long id, long duration, String name) {
        this.id = id;
        // A null name becomes "", and any other name is trimmed.
        this.name = name == null ? "" : name.trim();
        this.duration = duration;
    }

    @Override
    public final int describeContents() { return 0; }

    @Override
    public final boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof TrackInfo)) return false;
        TrackInfo other = (TrackInfo) object;
        return this.id == other.id;
    }

    @Override
    public final int hashCode() { return (int) id; }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        final String name = this.name;
        if (name.length() > 0) builder.append(name);
        final long duration;
        if ((duration = this.duration) > 0) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(d2_2.p(duration));
        }
        return builder.toString();
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeLong(duration);
    }

    public TrackInfo(Parcel source) {
        id = source.readLong();
        name = source.readString();
        duration = source.readLong();
    }
}
