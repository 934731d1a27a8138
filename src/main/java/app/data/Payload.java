package app.data;

/**
 * Data handed on as it is (ChainedBitmap's kind 3 holds one).
 */
public final class Payload {
    public final Object data;

    public Payload(Object data) {
        this.data = data;
    }
}
