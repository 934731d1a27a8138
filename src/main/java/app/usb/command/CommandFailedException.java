/*
 * IOException that records the failing command and a numeric code. getMessage appends
 * SenseCodes.ordinal of the code and the command's first byte in hex, so command must be non-null
 * whenever the message is read.
 */
package app.usb.command;

import app.scsi.SenseCodes;

import java.io.IOException;

public class CommandFailedException extends IOException {
    public final int code;
    public final Command command;

    public CommandFailedException(String message, Command command, int code) {
        super(message);
        this.command = command;
        this.code = code;
    }

    @Override
    public final String getMessage() {
        return super.getMessage() + " " + SenseCodes.ordinal(this.code) + "-" + Integer.toHexString(this.command.buffer.get(0) & 0xFF);
    }
}
