package app.api;

import app.util.Equality;

import java.util.Arrays;

/**
 * Holds no state, so every instance equals every other and all share one fixed hash; DEFAULT can
 * stand in for any of them.
 */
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
        return Equality.equal(null, null) && Equality.equal(null, null) && Equality.equal(null, null) && Equality.equal(null, null) && Equality.equal(null, null);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{false, false, null, false, false, null, null, null, null});
    }
}
