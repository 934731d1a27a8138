/*
 * Stand-in for play-services-measurement's name check (not served by Maven). Only what
 * StorageCallable's kind 2 calls.
 */
package app.check;

/** Checks the names measurement calls are made for. */
public final class NameValidator {
    private NameValidator() {
    }

    /** A package name must not be null or empty. */
    public static void validateName(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }
}
