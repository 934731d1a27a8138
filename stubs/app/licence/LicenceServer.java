package app.licence;

/**
 * Stand-in for the app store's licence server and its client library, which can't be had here.
 * No licence can be bought or granted through it: every check is refused, so the app runs
 * unlicensed.
 */
public final class LicenceServer {

    private LicenceServer() {
    }

    /** Asks whether the installed package holds a licence: the answer is always no. */
    public static boolean isLicensed(String packageName) {
        return false;
    }
}
