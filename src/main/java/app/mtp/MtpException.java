package app.mtp;

import java.io.IOException;

/**
 * A failed MTP exchange: the device answered an operation with a response code other than OK
 * ({@link #code}), or a transfer on the bulk pipes failed or was malformed (code 0).
 */
public class MtpException extends IOException {
    public final int code;

    public MtpException(String message) {
        super(message);
        this.code = 0;
    }

    public MtpException(short operation, int code) {
        super(String.format("MTP operation 0x%04X failed: response 0x%04X", operation & 0xFFFF, code));
        this.code = code;
    }
}
