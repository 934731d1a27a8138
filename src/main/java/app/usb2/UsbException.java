package app.usb2;

import java.io.IOException;

/**
 * An IOException whose message joins a text and a result code, for example "USB Failure: -3".
 */
public final class UsbException extends IOException {
    public UsbException(int result) {
        this(result, "USB Failure");
    }

    public UsbException(int result, String message) {
        super(message + ": " + result);
    }
}
