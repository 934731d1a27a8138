/*
 * An options value that carries no data. DEFAULT is a shared instance. equals treats any two
 * EmptyOptions as equal, and hashCode hashes a fixed array, so every instance yields the same
 * hash.
 */
package app.api;

import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class EmptyOptions {
    public static final EmptyOptions DEFAULT = new EmptyOptions();

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof EmptyOptions)) {
            return false;
        }
        ((EmptyOptions) obj).getClass();
        // Every comparison is between null literals, so the result is true for any EmptyOptions
        // argument.
        return Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{false, false, null, false, false, null, null, null, null});
    }
}
