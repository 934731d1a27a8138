/*
 * Holds a present optional value; isPresent always reports true.
 */
package app.util.supplier;

public final class Present extends Optional {
    public final Object value;

    public Present(Object object) {
        this.value = object;
    }

    @Override
    public final Object get() {
        return this.value;
    }

    @Override
    public final boolean isPresent() {
        return true;
    }

    @Override
    public final boolean equals(Object object) {
        // Equality compares the held values with equals; a Present never equals another Optional
        // type.
        if (object instanceof Present present) {
            return this.value.equals(present.value);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // The hash is offset by a fixed constant from the value's own hash.
        return this.value.hashCode() + 1502476572;
    }

    public final String toString() {
        String object = String.valueOf(this.value);
        return new StringBuilder(object.length() + 13).append("Optional.of(").append(object).append(")").toString();
    }
}
