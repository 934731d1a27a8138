package d1;

/**
 * Stand-in for play-services-measurement's flag definitions (not served by Maven): R0 is the flag
 * that lets the app receiver queue trigger work; off by default.
 */
public final class E_2 {
    public static final E_2 R0 = new E_2(false);

    public final boolean defaultValue;

    public E_2(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }
}
