package app.text;

/**
 * String building for messages. Most helpers take the number first and the text around it after
 * it, e.g. {@code format(7, "Type not supported: ")} gives "Type not supported: 7".
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    /** prefix + value. */
    public static String format(long value, String prefix) {
        return prefix + value;
    }

    /** prefix + first + separator + second. */
    public static String format(long first, long second, String prefix, String separator) {
        return prefix + first + separator + second;
    }

    /** prefix + first + separator + second. */
    public static String join(long first, long second, String prefix, String separator) {
        return prefix + first + separator + second;
    }

    /** prefix + first + separator + second. */
    public static String mismatch(long first, long second, String prefix, String separator) {
        return prefix + first + separator + second;
    }

    /** prefix + value. */
    public static String concat(long value, String prefix) {
        return prefix + value;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }

    /** Appends first and second to builder and returns the whole text. */
    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    public static String m(String first, String second) {
        return first + second;
    }

    /** prefix + value. */
    public static String prefixed(long value, String prefix) {
        return prefix + value;
    }

    /** prefix + value. */
    public static String withNumber(long value, String prefix) {
        return prefix + value;
    }

    /** prefix + code. */
    public static String messageWithCode(long code, String prefix) {
        return prefix + code;
    }

    /** prefix + value. */
    public static String formatMessage(long value, String prefix) {
        return prefix + value;
    }

    public static String joinParts(String first, String second, String third) {
        return first + second + third;
    }

    public static String merge(String first, String second, String third) {
        return first + second + third;
    }

    /** name + "." + extension. */
    public static String joinWithExtension(String name, String extension) {
        return name + "." + extension;
    }

    /** Appends first and second to builder and returns the whole text. */
    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /** Appends first and second to builder and returns the whole text. */
    public static String finishMessage(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
