package app.bits;

/**
 * A notice a file system keeps for its LockHandler: a level (2 = warning) and the text.
 */
public final class LockHandle {
    public final int level;
    public final String message;

    public LockHandle(int level, String message) {
        this.level = level;
        this.message = message;
    }

    @Override
    public final String toString() {
        return message;
    }
}
