/*
 * Parcelable wrapper around a Bundle of event parameters, with typed reads of the "value" and
 * "currency" entries and iteration over its keys. writeToParcel writes a copy of the bundle as
 * field 2 inside a safe-parcel object header.
 */
package app.tasks;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.browser.ParcelCreator;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Iterator;

public final class EventBundle extends AbstractSafeParcelable implements Iterable {
    public static final Parcelable.Creator<EventBundle> CREATOR = new ParcelCreator(26);
    public final Bundle bundle;

    public EventBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public final Object getObject(String key) {
        return this.bundle.get(key);
    }

    public final Double getValue() {
        // getDouble gives 0.0 when "value" is missing or not a double, so this returns 0.0, never
        // null, even though the return type is Double.
        return this.bundle.getDouble("value");
    }

    public final String getCurrency() {
        return this.bundle.getString("currency");
    }

    public final Bundle copyBundle() {
        // Returns a new Bundle with the same mappings, so callers who add or remove keys do not
        // change this bundle.
        return new Bundle(this.bundle);
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return new BundleKeyIterator(this);
    }

    @Override
    public final String toString() {
        return this.bundle.toString();
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // The copy is written, not the field itself.
        SafeParcelWriter.writeBundle(parcel, 2, copyBundle(), false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
