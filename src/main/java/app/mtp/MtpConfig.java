package app.mtp;

/**
 * Settings of the MTP layer, set by the application at start: the flags of the sessions it opens.
 */
public final class MtpConfig {
    /** An OpenSession answered "Session Already Open" (left open by an earlier run) counts as open. */
    public static final int ACCEPT_OPEN_SESSION = 0x0004;
    /** CloseSession is sent when the device session closes. */
    public static final int CLOSE_SESSION = 0x1000;

    public static int flags;
}
