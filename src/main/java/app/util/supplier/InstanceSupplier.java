/*
 * Supplies one fixed object on every get() and compares, hashes and prints by that object.
 */
package app.util.supplier;

import com.google.android.gms.internal.measurement.u2_2;

import java.io.Serializable;
import java.util.Arrays;

public final class InstanceSupplier implements u2_2, Serializable {
    public final Object reference;

    public InstanceSupplier(Object obj) {
        this.reference = obj;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof InstanceSupplier) {
            Object obj2 = ((InstanceSupplier) obj).reference;
            // The identity check covers a null reference on both sides. A null reference compared
            // with a non-null one is unequal.
            if (this.reference == obj2 || (this.reference != null && this.reference.equals(obj2))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Object get() {
        return this.reference;
    }

    @Override
    public final int hashCode() {
        // Arrays.hashCode over a single element gives 31 plus the element's hash, or 31 for a null
        // reference.
        return Arrays.hashCode(new Object[]{this.reference});
    }

    public final String toString() {
        String valueOf = String.valueOf(this.reference);
        // The builder size is only an initial capacity; longer text still appends correctly.
        return new StringBuilder(valueOf.length() + 22).append("Suppliers.ofInstance(").append(valueOf).append(")").toString();
    }
}
