package app.keys;

/**
 * Names of per-type preference keys.
 */
public final class PrefKeys {
    private PrefKeys() {
    }

    /** prefix + type, e.g. "sideBySide_" and 0 give "sideBySide_0". */
    public static String keyForPresenterType(int type, String prefix) {
        return prefix + type;
    }
}
