/*
 * IOException carrying two integer codes, kept as errorB and errorC and rendered into the message
 * by ErrorMessages.format with the labels "AsyncIoException B:" and " C:".
 */
package com.lorsalor.usb;

import app.text.ErrorMessages;

import java.io.IOException;

public class AsyncIoException extends IOException {
    public final int errorB;
    public final int errorC;

    public AsyncIoException(int errno, int result) {
        super(ErrorMessages.format(errno, result, "AsyncIoException B:", " C:"));
        this.errorB = errno;
        this.errorC = result;
    }
}
