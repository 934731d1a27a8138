/*
 * Memoizes a delegate supplier's first result while staying serializable through the delegate
 * alone.
 */
package app.util.supplier;

import com.google.android.gms.internal.measurement.u2_2;

import java.io.Serializable;

public final class SerializableMemoizer implements u2_2, Serializable {
    public final u2_2 delegate;
    /**
     * Transient, so a deserialized copy starts uninitialized and calls the delegate again on its
     * first get().
     */
    public transient volatile boolean initialized;
    public transient Object value;

    public SerializableMemoizer(u2_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object get() {
        if (!this.initialized) {
            synchronized (this) {
                // The second check under the lock keeps concurrent first callers from invoking the
                // delegate twice.
                if (!this.initialized) {
                    Object object = this.delegate.get();
                    this.value = object;
                    this.initialized = true;
                    return object;
                }
            }
        }
        return this.value;
    }

    public final String toString() {
        Object obj;
        // Shows the computed value once available, otherwise the delegate itself.
        if (this.initialized) {
            String valueOf = String.valueOf(this.value);
            obj = new StringBuilder(valueOf.length() + 25).append("<supplier that returned ").append(valueOf).append(">").toString();
        } else {
            obj = this.delegate;
        }
        String valueOf2 = String.valueOf(obj);
        return new StringBuilder(valueOf2.length() + 19).append("Suppliers.memoize(").append(valueOf2).append(")").toString();
    }
}
