package app.mtp;

/**
 * One operation of a session: its code and up to five parameters for the command container; after
 * {@link MtpSession#execute} it holds the response parameters too.
 */
public final class MtpRequest {
    public final short code;
    public final int[] params = new int[5];
    public int paramCount;
    public final int[] results = new int[5];

    public MtpRequest(short code) {
        this.code = code;
    }

    /** Sets parameter n, counted from 1 as the specification counts them. */
    public final void setParam(int n, int value) {
        params[n - 1] = value;
        if (n > paramCount) paramCount = n;
    }
}
