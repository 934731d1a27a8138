/*
 * Computes a delegate supplier's value on the first get() and returns that stored value
 * afterwards.
 */
package app.util.supplier;

import com.google.android.gms.internal.measurement.u2_2;

import java.util.Objects;

public final class Memoizer implements u2_2 {
    public volatile u2_2 delegate;
    public volatile boolean initialized;
    public Object value;

    @Override
    public final Object get() {
        // Double-checked locking: the volatile initialized flag is written after value, so a
        // thread that sees it true also sees the value. A null delegate on the first call throws
        // NullPointerException.
        if (!this.initialized) {
            synchronized (this) {
                if (!this.initialized) {
                    Object obj = this.delegate;
                    Objects.requireNonNull(obj);
                    Object obj2 = ((u2_2) obj).get();
                    this.value = obj2;
                    this.initialized = true;
                    // Dropping the delegate releases it once its value is held; toString then
                    // shows the value instead.
                    this.delegate = null;
                    return obj2;
                }
            }
        }
        return this.value;
    }

    public final String toString() {
        Object obj = this.delegate;
        if (obj == null) {
            String valueOf = String.valueOf(this.value);
            obj = new StringBuilder(valueOf.length() + 25).append("<supplier that returned ").append(valueOf).append(">").toString();
        }
        String valueOf2 = String.valueOf(obj);
        return new StringBuilder(valueOf2.length() + 19).append("Suppliers.memoize(").append(valueOf2).append(")").toString();
    }
}
