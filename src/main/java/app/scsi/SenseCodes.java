package app.scsi;

/**
 * Helpers for small enums kept as int codes: code 0 is null, code n is the constant of ordinal
 * n - 1 (reset reasons, command failure kinds, write access modes, action kinds).
 */
public final class SenseCodes {
    private SenseCodes() {
    }

    /** The codes of an enum with count constants: 1 .. count. */
    public static int[] values(int count) {
        int[] codes = new int[count];
        for (int i = 0; i < count; i++) {
            codes[i] = i + 1;
        }
        return codes;
    }

    /** The ordinal of a code; code 0 stands for null and throws. */
    public static int ordinal(int code) {
        if (code == 0) {
            throw new NullPointerException();
        }
        return code - 1;
    }

    /**
     * Text for a code in a message. The constant names are not in the sources, so this is the
     * ordinal, as in CommandFailedException's message; "null" for code 0.
     */
    public static String describe(int code) {
        return code == 0 ? "null" : Integer.toString(code - 1);
    }
}
