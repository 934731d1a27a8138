package common;

/**
 * Stand-in for play-services-basement's Preconditions (not in the build), as R8 left it beside the
 * component container merged into archive.AbstractFatType: only the check AbstractFatType calls.
 */
public final class Preconditions {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
