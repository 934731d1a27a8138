package app.text;

import app.filebrowser.FileSource;

/**
 * Small text and type helpers: two-part concatenation and the checks the list code makes.
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    public static String join(String first, String second) {
        return first + second;
    }

    public static String format(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    /** Whether the list state can hand out files (a FileSource). */
    public static boolean isFileSource(Object state) {
        return state instanceof FileSource;
    }

    /** Whether a fragment callback is there and added to its activity. */
    public static boolean isValid(androidx.fragment.app.Fragment fragment) {
        return fragment != null && fragment.isAdded();
    }
}
