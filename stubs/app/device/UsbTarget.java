package app.device;

/**
 * Stand-in for the device end of a USB connection (used by {@link ShadowMassStorageConnection}):
 * what a plugged-in device answers to the bulk and control transfers the app makes.
 */
public interface UsbTarget {
    /** One bulk transfer on the endpoint (address); the bytes moved, or -1 (stall, timeout). */
    int bulkTransfer(int endpoint, byte[] buffer, int offset, int length);

    /** One control transfer; the bytes moved, or -1 for a stalled request. */
    int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length);
}
