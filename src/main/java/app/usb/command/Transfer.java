/*
 * One-method callback taking a length and a ByteBuffer and returning an int.
 */
package app.usb.command;

import java.nio.ByteBuffer;

public interface Transfer {
    int transfer(int length, ByteBuffer buffer);
}
